package co.gartelor.internal
