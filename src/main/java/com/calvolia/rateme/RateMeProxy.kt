package com.calvolia.rateme

/** Implemented on the game's side (Unity's AndroidJavaProxy): told once when the review flow ends. */
interface RateMeProxy {
    fun OnReviewFlowFinished()
}
