/*
 * Receives camera-open and raw preview-frame events from a CameraInterface.
 */
package sg.zennetra.camera;

interface PreviewListener {
    void onCameraOpened(CameraInterface camera);

    void onPreviewFrame(byte[] data, CameraInterface camera);

}
