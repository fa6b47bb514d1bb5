// Stand-in for Mintegral's native frame (com.mbridge.msdk.out.Frame, SDK 17.1.81); the stand-in loads none.
package com.mbridge.msdk.out;

public class Frame {
}
