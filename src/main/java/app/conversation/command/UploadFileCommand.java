package app.conversation.command;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.network.socket.SocketManager;

import app.sdk.messaging.network.socket.request.UploadFileRequest;

public class UploadFileCommand implements RequestTask {

    private String dataUrl;
    private int width;
    private int height;
    private String url;


    public UploadFileCommand(String url, String dataUrl, int width, int height) {
        this.url = url;
        this.dataUrl = dataUrl;
        this.width = width;
        this.height = height;
    }

    /**
     * Every call builds a new UploadFileRequest from the fields and hands it to SocketManager.send. Nothing
     * tracks earlier calls.
     */
    @Override
    public void execute() {
        UploadFileRequest request = new UploadFileRequest(url, dataUrl, width, height);
        SocketManager.getInstance().send(request);
    }
}
