package com.kwai.video.editorsdk2;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): an internal error of
 * the SDK.
 */
public class EditorSdk2InternalErrorException extends Exception {
}
