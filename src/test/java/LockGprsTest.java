/*
 * Each test starts lock_gprs, waits for its first form, then calls commandAction itself and checks
 * the screens, alerts and record 1 of store "ops_". That record holds a flag byte, 0 at first and
 * 1 once the server has refused, followed by a 7-digit code. Requests go to LicenceServer on its
 * fixed local port; sendToServer starts it at most once per test and stopServer stops it
 * afterwards. A test that never starts it sees the request fail.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts lock_gprs in MicroEmulator's headless host, against the licence server stand-in.
 */
public class LockGprsTest {

    Command send;
    Command askAgain;
    Command exit;
    lock_gprs midlet;
    Display display;
    HttpServer server;

    @Before
    public void startLock() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "lock_gprs"});
        midlet = (lock_gprs) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        DartGameCanvasTest.waitFor(() -> display.getCurrent() instanceof Form);
        // These objects, not the MIDlet's own instances, are passed to commandAction, so they
        // carry the same labels, types and priorities.
        send = new Command("Gönder", Command.SCREEN, 0);
        askAgain = new Command("Tekrar sor", Command.SCREEN, 1);
        exit = new Command("Çıkış", Command.EXIT, 0);
    }

    @After
    public void stopServer() {
        // The server exists only if sendToServer ran; stopping it frees the fixed port for the
        // next test.
        if (server != null) {
            server.stop(0);
        }
    }

    static byte[] savedState() throws Exception {
        // Opening with create set to false throws if the store is missing, so every caller also
        // checks that the MIDlet saved its state.
        RecordStore rs = RecordStore.openRecordStore("ops_", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    /** Sends the activation request to the stand-in and returns what it printed. */
    String sendToServer(Command command) throws Exception {
        if (server == null) {
            server = LicenceServer.start();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // LicenceServer prints each query it gets; while System.out points at this buffer that
        // line is captured, and finally restores the stream even if commandAction throws.
        System.setOut(new PrintStream(printed, true));
        try {
            midlet.commandAction(command, display.getCurrent());
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Waits for the code form: the instruction and the code field. */
    Form codeForm() throws InterruptedException {
        // The code form is told apart from the first form by holding exactly two items.
        DartGameCanvasTest.waitFor(() -> display.getCurrent() instanceof Form && ((Form) display.getCurrent()).size() == 2);
        Form form = (Form) display.getCurrent();
        assertTrue(form.get(1) instanceof TextField);
        return form;
    }

    void dismissAlert(Form form) throws InterruptedException {
        // Making the form current again dismisses the alert, as the user would.
        display.setCurrent(form);
        DartGameCanvasTest.waitFor(() -> display.getCurrent() == form);
    }

    String alertText() throws InterruptedException {
        DartGameCanvasTest.waitFor(() -> display.getCurrent() instanceof Alert);
        return ((Alert) display.getCurrent()).getString();
    }

    @Test
    public void firstStartSavesTheCodeUnactivated() throws Exception {
        assertEquals("Etkinleştirme", ((Form) display.getCurrent()).getTitle());
        byte[] state = savedState();
        // The flag byte is 0 before any reply arrives.
        assertEquals(0, state[0]);
        String code = new String(state, 1, state.length - 1);
        assertTrue(code.matches("[0-9]{7}"));
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += code.charAt(i) - '0';
        }
        // The seventh digit is the sum of the first six mod 10: 123456 sums to 21, so the code is
        // 1234561.
        assertEquals(sum % 10, code.charAt(6) - '0');
    }

    @Test
    public void refusedRequestBringsTheCodeForm() throws Exception {
        String code = new String(savedState(), 1, 7);
        // The code travels in the query as kod=<code>; the refusal then sets the flag to 1.
        assertTrue(sendToServer(send).contains("kod=" + code));
        codeForm();
        assertEquals(1, savedState()[0]);
    }

    @Test
    public void requestWithNoServerBringsTheConnectionAlert() throws Exception {
        // No server is running here, so the request fails and the flag stays 0.
        midlet.commandAction(send, display.getCurrent());
        assertEquals("Bağlantı kurulamadı. Lütfen daha sonra tekrar deneyin.", alertText());
        assertEquals(0, savedState()[0]);
    }

    @Test
    public void emptyOrWrongCodeStaysLocked() throws Exception {
        sendToServer(send);
        Form form = codeForm();
        // The code field is still empty on this first send.
        midlet.commandAction(send, form);
        assertEquals("Kod yanlış.", alertText());
        // the user dismisses the alert and types a code of 8 digits, which can never match
        dismissAlert(form);
        ((TextField) form.get(1)).setString("12345678");
        midlet.commandAction(send, form);
        assertEquals("Kod yanlış.", alertText());
        assertEquals(1, savedState()[0]);
        // asking the server again keeps the code form
        dismissAlert(form);
        // A second refusal keeps the very same form on screen and the flag at 1.
        sendToServer(askAgain);
        assertSame(form, display.getCurrent());
        assertEquals(1, savedState()[0]);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        midlet.commandAction(exit, display.getCurrent());
        DartGameCanvasTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void laterStartReadsTheStateBack() throws Exception {
        sendToServer(send);
        byte[] state = savedState();
        Form form = codeForm();
        // Calling startApp again reads the saved state back, replaces the current form, and shows
        // the code form again with the record unchanged.
        midlet.startApp();
        DartGameCanvasTest.waitFor(() -> display.getCurrent() != form);
        codeForm();
        assertArrayEquals(state, savedState());
    }
}
