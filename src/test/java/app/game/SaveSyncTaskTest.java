package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import z.playw.caveman.GameMIDlet;

/** The ranking server exchanges, against the stand-in of stubs/. */
public class SaveSyncTaskTest
{
    private HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        // A new server on a free port for each test; the settings below are set directly because
        // no descriptor is read.
        server = (HttpServer) Class.forName("RankingServer").getMethod("start", int.class).invoke(null, 0);
        GameMIDlet.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/ranking";
        GameMIDlet.userName = "player";
        GameMIDlet.password = "pw";
        GameMIDlet.gameId = "caveman";
        GameMIDlet.userId = 7;
        GameMIDlet.deviceCode = "MOTO";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /** A score exchange as GameScreen.submitScore makes it. */
    private SaveSyncTask submitScore() throws Exception
    {
        SaveSyncTask task = new SaveSyncTask(0, new ByteArrayOutputStream());
        Method writeScoreRequest = GameScreen.class.getDeclaredMethod("writeScoreRequest", byte.class, DataOutputStream.class);
        writeScoreRequest.setAccessible(true);
        writeScoreRequest.invoke(null, (byte) 1, new DataOutputStream(task.request));
        task.run();
        return task;
    }

    @Test
    public void registeredNicknameGetsItsScoreRanked() throws Exception
    {
        // Type 2 registers the raw nickname bytes; status 0 means the exchange succeeded.
        SaveSyncTask register = new SaveSyncTask(2, new ByteArrayOutputStream());
        register.request.write("CAVE".getBytes());
        register.run();
        assertEquals(0, register.status);

        SaveSyncTask score = submitScore();
        assertEquals(0, score.status);
        DataInputStream in = new DataInputStream(score.response);
        // The answer is a byte, the rank as an int, the name as a length-prefixed string, then
        // three bytes that here are the start of deviceCode.
        assertEquals(1, in.readByte());
        assertEquals(1, in.readInt());
        assertEquals("CAVE", GameMIDlet.readString(score.response));
        byte[] country = new byte[3];
        in.readFully(country);
        assertEquals("MOT", new String(country));
    }

    @Test
    public void serverRefusalAndLostConnectionGiveTheirStatus() throws Exception
    {
        GameMIDlet.userId = 8;
        assertEquals(7, submitScore().status);

        server.stop(0);
        // With no server the status is 6, and the response starts with -3.
        SaveSyncTask lost = submitScore();
        assertEquals(6, lost.status);
        assertEquals(-3, (byte) lost.response.read());
    }
}
