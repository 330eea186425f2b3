package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingScreenHandsOverToLogin() throws Exception {
        MainCanvas canvas = Phone.start();
        Phone.waitFor(() -> canvas.currentScreen == 4);
        assertNotNull(ResourceCache.getCountryCode("44"));
        System.out.println("size " + canvas.getWidth() + "x" + canvas.getHeight() + " url " + Theme.serverUrl);
        assertEquals("http://127.0.0.1:18080/mobile2/do.php", Theme.serverUrl);
    }
}
