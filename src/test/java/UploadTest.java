/*
 * Runs a local HTTP server on a free port, passes its address to the game through the Score-Server
 * boot property, and records each request's method and query. The upload first refuses a zero
 * score twice. After a loaded save wins, it sends the score and phone number once the number is
 * long enough. When the server is stopped, it reports failure.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 16: 上传成绩 posts the score and the phone number to the score server. */
public class UploadTest {

    @Test
    public void scoreIsUploadedOnlyWhenThereIsOneAndTheServerAnswers() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below for the boot property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weiqi/upload2.jsp", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        Phone.boot("Score-Server: 127.0.0.1:" + server.getAddress().getPort());
        Phone.start();

        Phone.cursorTo(4);
        Phone.press(Phone.FIRE, "the refusal", () -> MarketGame.gameState == 17);
        assertEquals("您目前的成绩为0，不能上传", Phone.message());
        Phone.dismiss(Phone.RIGHT_SOFT, "the menu", () -> MarketGame.gameState == 20);
        Phone.press(Phone.FIRE, "the refusal again", () -> MarketGame.gameState == 17);
        Phone.dismiss(Phone.RIGHT_SOFT, "the menu", () -> MarketGame.gameState == 20);
        Phone.press(Phone.RIGHT_SOFT, "the title menu", () -> MarketGame.gameState == 3);

        // Money 25000 wins at once; with 500 saved ticks the score becomes 50000 minus 501 / 5,
        // which is 49900.
        Phone.record("game", Phone.save(25000, 100, 6000, 0, "Zed", 500));
        Phone.loadFromTitle();
        Phone.waitFor("the win", () -> MarketGame.gameState == 18);
        Phone.dismiss(Phone.FIRE, "the victory screen", () -> MarketGame.gameState == 45);
        Phone.dismiss(Phone.FIRE, "the title menu", () -> MarketGame.gameState == 3);
        Phone.cursorTo(4);
        Phone.press(Phone.FIRE, "the phone box", () -> SMIDlet.display.getCurrent() instanceof TextBox);
        // A seven-digit number is not sent: after 300 ms the game still sits in state 14, and no
        // request reaches the server.
        Phone.answer("1380013");
        Thread.sleep(300);
        assertEquals(14, MarketGame.gameState);
        Phone.answer("13800138000");
        Phone.waitFor("the reply", () -> MarketGame.gameState == 17 && (int) Phone.get("returnState") == 2);
        assertEquals("恭喜您，您的积分49900已上传成功！", Phone.message());
        assertEquals(List.of("POST score=49900&mobileid=13800138000"), received);

        server.stop(0);
        Phone.dismiss(Phone.RIGHT_SOFT, "the title menu", () -> MarketGame.gameState == 3);
        // The box comes back holding the last number entered.
        Phone.press(Phone.FIRE, "the phone box", () -> SMIDlet.display.getCurrent() instanceof TextBox);
        assertEquals("13800138000", ((TextBox) SMIDlet.display.getCurrent()).getString());
        Phone.answer("13800138000");
        // With the server stopped, the same upload must end in the failure message.
        Phone.waitFor("the reply", () -> MarketGame.gameState == 17 && (int) Phone.get("returnState") == 2);
        assertEquals("对不起，积分上传失败！", Phone.message());
    }
}
