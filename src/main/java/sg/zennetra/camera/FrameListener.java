package sg.zennetra.camera;

//openCamera, onPreviewFrame
interface FrameListener {
    /**
     * Called at the end of a successful open, before any preview frame arrives.
     */
    void onCameraOpened(CameraController controller);
    void onPreviewFrame(byte[] data, CameraController controller);
}
