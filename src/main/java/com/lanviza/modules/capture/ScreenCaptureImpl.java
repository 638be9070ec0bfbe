/*
 * Public class with no members or methods to call.
 */
package com.lanviza.modules.capture;

public class ScreenCaptureImpl
{
}
