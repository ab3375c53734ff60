/*
 * Prepares the POST body and its Content-Length once in the constructor, so run only performs the
 * network exchange on its own thread and reports the reply. Spaces become underscores before
 * sending, and underscores become spaces again in the reply. Any failure, including a status other
 * than 200, reports the text "error".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

/**
 * Sends one POST and hands the trimmed reply to GameCanvas.submitScore.
 */
public final class ServerRequestThread extends Thread {
    /**
     * The request with spaces replaced, its body bytes, and their count sent as Content-Length.
     */
    private String requestData;
    private String contentLength;
    private byte[] requestBytes;
    /**
     * Set during sendRequest and closed in its finally block.
     */
    public HttpConnection connection;
    public InputStream responseStream;
    public OutputStream requestStream;

    public ServerRequestThread(Canvas canvas, String request) {
        // E.g. "A B/7" becomes "A_B/7".
        requestData = request.replace(' ', '_');
        requestBytes = encodeUtf(requestData);
        contentLength = Integer.toString(requestBytes.length);
    }

    // UTF-8 bytes of the string without the two length bytes written by writeUTF
    private static byte[] encodeUtf(String str) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF(str);
            dataOutputStream.flush();
            byteArrayOutputStream.flush();
        } catch (IOException ex) {
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Drops the two-byte length prefix that writeUTF puts first; e.g. "AB" is written as 0, 2,
        // 'A', 'B' and yields 'A', 'B'.
        final byte[] array = new byte[byteArray.length - 2];
        System.arraycopy(byteArray, 2, array, 0, byteArray.length - 2);
        return array;
    }

    /**
     * Opens the connection, writes the body, reads the reply byte by byte with each byte becoming
     * one char, and returns it; an exception at any step yields "error".
     */
    private String sendRequest() {
        connection = null;
        responseStream = null;
        requestStream = null;
        String result;
        try {
            // the last argument asks for timeout exceptions
            connection = (HttpConnection) Connector.open("http://games.example:8080/gamma/req?", Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Content-Length", contentLength);
            requestStream = connection.openOutputStream();
            requestStream.write(requestBytes);
            requestStream.close();
            responseStream = connection.openInputStream();
            // A status other than 200 is turned into an exception so the reply becomes "error".
            if (connection.getResponseCode() != 200) {
                throw new IOException(connection.getResponseMessage());
            }
            final DataInputStream dataInputStream = new DataInputStream(responseStream);
            final StringBuffer sb = new StringBuffer();
            int read;
            while ((read = dataInputStream.read()) != -1) {
                sb.append((char) read);
            }
            result = sb.toString();
        } catch (Exception ex) {
            result = "error";
        } finally {
            try {
                if (requestStream != null) {
                    requestStream.close();
                }
                if (responseStream != null) {
                    responseStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    public final void run() {
        // The reply is mapped back from underscores to spaces and trimmed before it is handed on.
        GameCanvas.submitScore(this.sendRequest().replace('_', ' ').trim());
    }
}
