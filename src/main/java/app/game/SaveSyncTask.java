/*
 * Runs one request and reply exchange with the game server as a Runnable, and keeps a small set of
 * persisted play totals. run picks an action code and a fallback error byte from requestType.
 * exchange wraps the round trip and parses the reply's length and status bytes. postAndRead builds
 * the framed, encoded POST and extracts the decoded payload. Callers read the outcome from the
 * public status and response fields after the thread ends. The static totals are shared by all
 * instances: accumulate adds to them, writeTotals serializes them and a successful type 0 exchange
 * clears them, and each change is saved to the record store.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.caveman.GameMIDlet;

public final class SaveSyncTask implements Runnable {

    /**
     * Static sync bookkeeping shared by every task: syncState is 1 while a type 0 upload is under
     * way and 0 once it succeeds, and successCount counts successful uploads; both are persisted
     * with the totals.
     */
    public static byte version = 1;
    public static byte syncState = 0;
    public static byte successCount = 0;
    /**
     * Running play totals, added to by accumulate, persisted in the record hmgamevalues and zeroed
     * after a successful type 0 exchange.
     */
    private static long totalSeconds = 0;
    private static int totalRecords = 0;
    private static int totalHits = 0;
    private static int totalExtra = 0;
    private int requestType = 0;
    /**
     * The byte placed alone in response when the exchange fails; run sets it per request type.
     */
    private byte errorCode = 0;
    /**
     * Starts at 6, the failure value, and stays there unless a reply is parsed: 0 on success, or
     * the server's status 1 to 7 through setStatus.
     */
    public int status = 6;
    /**
     * Reply body after the status byte, or a one-byte error code on failure; a successful reply
     * with no body does not assign it here.
     */
    public ByteArrayInputStream response;
    public ByteArrayOutputStream request;
    /**
     * Declared length of the encoded reply, then replaced by the decoded length; -1 while the
     * header marker has not been found.
     */
    public long payloadLength;
    /**
     * Cleared at the start of each postAndRead and filled with the reply bytes, as numbers and as
     * upper-cased characters; static, so all tasks share them.
     */
    public static StringBuffer debugLog = new StringBuffer();
    public static StringBuffer debugText = new StringBuffer();
    public HttpConnection connection = null;

    /**
     * postAndRead consumes and closes the request buffer. A requestType of 0, 2 or 3 selects an
     * exchange; any other value makes run do nothing and leaves status at 6.
     */
    public SaveSyncTask(int requestType, ByteArrayOutputStream request) {
        this.requestType = requestType;
        this.request = request;
    }

    public final void run() {
        switch (requestType) {
            // Each type sends its own action code and records the error byte to report if the
            // exchange fails.
            case 0:
                errorCode = -3;
                exchange((byte) 79);
                return;

            case 2:
                errorCode = -2;
                exchange((byte) 1);
                return;

            case 3:
                errorCode = -1;
                exchange((byte) 3);
                return;
        }
    }

    /**
     * The reply layout after decoding is an int counting the status byte plus the body, then one
     * status byte, then the body. Any exception, including a reply stream too short for readInt,
     * ends in the catch.
     */
    private void exchange(byte action) {
        try {
            DataInputStream dis;
            switch (requestType) {
                // For an upload, the in-progress flag is persisted before sending, so a stored
                // syncState of 1 marks an upload that never confirmed.
                case 0:
                    syncState = 1;
                    saveTotals();
                    break;
            }
            dis = postAndRead(action, request);
            int i = dis.readInt();
            int status = dis.read();
            if (status == 0) {
                switch (requestType) {
                    case 0:
                        syncState = 0;
                        // The byte counter wraps through negative values and skips zero: -1
                        // becomes 0 and is then bumped to 1.
                        successCount = (byte) (successCount + 1);
                        if (successCount == 0) {
                            successCount = 1;
                        }
                        // The uploaded totals are cleared and the cleared state is saved, so later
                        // accumulate calls start from zero.
                        resetTotals();
                        saveTotals();
                        break;
                }
                this.status = 0;
            } else {
                setStatus(status);
            }
            // The int also counts the status byte, so one less is the body size: 5 gives a 4-byte
            // body and 1 gives none. A body larger than the bytes available aborts to the error
            // path.
            if (--i > 0) {
                if (i > dis.available()) {
                    throw new IOException();
                }
                byte[] response = new byte[i];
                for (i = 0; i < response.length; i++) {
                    response[i] = dis.readByte();
                }
                this.response = new ByteArrayInputStream(response);
            }
            dis.close();
        } catch (Exception e) {
            // This assigns the field, since the local named status exists only inside the try.
            // When postAndRead returns its two-byte fallback {6,-6} or {6,-5}, readInt hits end of
            // stream and control also ends here.
            status = 6;
            byte[] response = new byte[1];
            response[0] = errorCode;
            this.response = new ByteArrayInputStream(response);
        }
    }

    /**
     * Always returns a stream. It holds the decoded payload, or the raw reply when no marker is
     * found, or a two-byte fallback after an HTTP error or an exception.
     */
    private DataInputStream postAndRead(byte actionCode, ByteArrayOutputStream postBuffer) {
        debugLog.delete(0, debugLog.length());
        debugText.delete(0, debugText.length());
        debugText.append("TXT: ");
        DataInputStream dis = null;
        DataOutputStream dos = null;
        byte[] request = postBuffer.toByteArray();


        // ENVIA REQUEST

        try {
            connection = (HttpConnection) Connector.open(GameMIDlet.serverUrl,
                    Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            // The inner length adds each of the three strings' lengths plus one, the 8-byte userId
            // and the request body to the fixed 6.
            int lengthUnencrypted = 6 + GameMIDlet.userName.length() + 1 + GameMIDlet.password.length() + 1 + GameMIDlet.gameId.length() + 8;
            lengthUnencrypted += request.length;

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            dos = new DataOutputStream(b);
            // The inner frame is the length, the action code as a short, two zero bytes, the
            // protocol version, the three strings, the userId and then the caller's request; the
            // whole frame then goes through GameMIDlet.encode.
            dos.writeInt(lengthUnencrypted);
            dos.writeShort(actionCode);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(version);
            dos.write(GameMIDlet.toStringBytes(GameMIDlet.userName));
            dos.write(GameMIDlet.toStringBytes(GameMIDlet.password));
            dos.write(GameMIDlet.toStringBytes(GameMIDlet.gameId));
            dos.writeLong(GameMIDlet.userId);
            dos.write(request);
            byte[] encodedRequest = GameMIDlet.encode(b.toByteArray());
            // The outer envelope adds three 5 bytes and a 4-byte length, hence 7: an encoded body
            // of 100 bytes gives a Content-length of 107.
            int lengthEncrypted = 7 + encodedRequest.length;
            connection.setRequestProperty("Content-length", String.valueOf(lengthEncrypted));

            b = new ByteArrayOutputStream();
            dos = new DataOutputStream(b);
            dos.writeByte(5);
            dos.writeByte(5);
            dos.writeByte(5);
            dos.writeInt(encodedRequest.length);
            dos.write(encodedRequest);

            OutputStream os = connection.openDataOutputStream();
            // The request array is reused for the outer envelope bytes, since the inner frame has
            // already been encoded.
            request = b.toByteArray();
            os.write(request, 0, request.length);
            dos.close();
            b.close();
            postBuffer.close();

            os.flush();
            os.close();


            // RECEBE RESPOSTA

            int rc = connection.getResponseCode();
            if (rc == HttpConnection.HTTP_OK) {
                payloadLength = -1;
                InputStream in = connection.openInputStream();
                dis = new DataInputStream(in);

                // Skip bytes until three consecutive 5s, which precede the payload length
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int fivesInRow = 0;
                // The reply mirrors the request envelope. Any other byte restarts the count, so
                // 5,5,7,5,5,5 matches only at the last three. dis wraps the same stream, so
                // readInt takes the four bytes right after the marker.
                while (fivesInRow != 3) {
                    int value = in.read();
                    if (value == -1) {
                        break;
                    }
                    baos.write(value);
                    debugLog.append(value);
                    debugLog.append(" ");
                    debugText.append(Character.toUpperCase((char) value));

                    if (value == 5) {
                        if (++fivesInRow == 3) {
                            payloadLength = dis.readInt();
                        }
                    } else {
                        fivesInRow = 0;
                    }
                }

                debugLog.append("-LEN " + payloadLength + " ");

                if (payloadLength != -1) {
                    if (payloadLength < 0) {
                        throw new IOException();
                    }
                    ByteArrayOutputStream payload = new ByteArrayOutputStream();

                    // Reads at most the declared length; a reply cut short is decoded with
                    // whatever bytes arrived.
                    for (long i = 0; i < payloadLength; i++) {
                        int next = in.read();
                        if (next == -1) {
                            break;
                        }
                        byte current = (byte) next;
                        payload.write(current);
                        debugLog.append(current);
                        debugLog.append(" ");
                        debugText.append(Character.toUpperCase((char) current));
                    }

                    byte[] responseBuffer = GameMIDlet.decode(payload.toByteArray());
                    // From here on, payloadLength holds the decoded size.
                    payloadLength = responseBuffer.length;
                    final ByteArrayInputStream bais = new ByteArrayInputStream(responseBuffer);
                    dis.close();
                    in.close();
                    connection.close();
                    return new DataInputStream(bais);
                }

                debugLog.append("PWHEADER NOT FOUND");

                // Without the marker, the scanned bytes plus the rest of the stream are returned
                // as they are, undecoded.
                int value = 0;
                while ((value = in.read()) != -1) {
                    baos.write(value);
                    debugLog.append(value);
                    debugLog.append(" ");
                    debugText.append(Character.toUpperCase((char) value));
                }
                dis.close();
                in.close();
                connection.close();
                final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                return new DataInputStream(bais);
            } else {
                // A non-200 code yields the fallback pair 6, -6; an exception anywhere above
                // yields 6, -5 below.
                this.status = 6;
                final byte[] response = {6, -6};
                debugLog.append(rc + "");
                this.response = new ByteArrayInputStream(response);
                connection.close();
                return new DataInputStream(this.response);
            }
        } catch (Exception e) {
        }

        try {
            this.status = 6;
            final byte[] response = {6, -5};
            this.response = new ByteArrayInputStream(response);
            dos.close();
            connection.close();
        } catch (IOException ex) {
            this.status = 6;
        }
        return new DataInputStream(this.response);
    }

    /**
     * Copies a server status of 1 to 7 into the field; any other value leaves status unchanged,
     * normally at its starting 6.
     */
    private void setStatus(int status) throws Exception {
        switch (status) {
            case 1:
                this.status = 1;
                return;
            case 2:
                this.status = 2;
                return;
            case 3:
                this.status = 3;
                return;
            case 4:
                this.status = 4;
                return;
            case 5:
                this.status = 5;
                return;
            case 6:
                this.status = 6;
                return;
            case 7:
                this.status = 7;

        }
    }

    /**
     * Reloads the stored totals first, so additions build on the persisted values, then saves
     * them. Milliseconds are truncated to whole seconds on each call: 2500 ms adds 2, and the
     * sub-second remainder is lost.
     */
    public static void accumulate(long millis, int records, int hits, int keyboardCombos) {
        loadTotals();
        totalSeconds += (millis / 1000);
        totalRecords += records;
        totalHits += hits;
        totalExtra += keyboardCombos;
        saveTotals();
    }

    private static void resetTotals() {
        totalSeconds = 0;
        totalRecords = 0;
        totalHits = 0;
        totalExtra = 0;
    }

    /**
     * The record layout is 22 bytes: syncState, successCount, seconds as a long, then records,
     * hits and the extra count as ints; loadTotals reads them in the same order.
     */
    public static void writeTotals(DataOutputStream dos) throws IOException {
        dos.writeByte(syncState);
        dos.writeByte(successCount);
        dos.writeLong(totalSeconds);
        dos.writeInt(totalRecords);
        dos.writeInt(totalHits);
        dos.writeInt(totalExtra);
    }

    /**
     * Errors are printed and swallowed, so a failed write leaves only the in-memory values.
     */
    private static void saveTotals() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            writeTotals(dos);
            GameMIDlet.writeRecord("hmgamevalues", b);
            dos.close();
            b.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing record or any read error resets the counters and flags to zero and rewrites the
     * record, so the next load finds a complete one.
     */
    public static void loadTotals() {
        try {
            DataInputStream dis = GameMIDlet.openRecord("hmgamevalues");
            if (dis != null) {
                syncState = dis.readByte();
                successCount = dis.readByte();
                totalSeconds = dis.readLong();
                totalRecords = dis.readInt();
                totalHits = dis.readInt();
                totalExtra = dis.readInt();
            } else {
                syncState = 0;
                successCount = 0;
                resetTotals();
                saveTotals();
            }
        } catch (Exception e) {
            syncState = 0;
            successCount = 0;
            resetTotals();
            saveTotals();
        }
    }
}
