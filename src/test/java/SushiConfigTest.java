/*
 * One test a job of ../shared/jobs.md, through a real SushiConfig window (under Xvfb) and real
 * serial ports on socat pty pairs, then the rules the jobs rest on. The stand-in module from
 * stubs/ answers on one pair; on the other, bare pair the test itself is the module, through a
 * Serial of its own. Runs in target/run (see pom.xml), with its own ./ldr.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

public class SushiConfigTest {
	static final String MON = "SUSHIMON (Utility Monitor)", PROG = "TEST Prog";
	static final String MON_LDR = "ldr/SUSHIMON_(Utility_Monitor).ldr", PROG_LDR = "ldr/TEST_Prog.ldr";
	static final Path run = Paths.get("").toAbsolutePath();
	static String modPort, appPort, testPort;
	static Process module, socat;
	static Serial dev;	// the test's own end of the bare pair
	SushiConfig app;

	@BeforeClass
	public static void setUpPorts() throws Exception {
		Path ldr = Files.createDirectories(run.resolve("ldr"));
		for (File f : new File(System.getProperty("basedir"), "ldr").listFiles()) {
			Files.copy(f.toPath(), ldr.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		byte[] prog = new byte[1000];
		for (int i = 0; i < prog.length; i++) prog[i] = (byte) (i * 37 + 11);
		Files.write(run.resolve(PROG_LDR), prog);
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 10, 10);
		ImageIO.write(red, "png", ldr.resolve("TEST_Prog.png").toFile());

		Files.createDirectories(run.resolve("bare"));
		for (String f : new String[] {"module.log", "bare/ttyApp", "bare/ttyTest"}) Files.deleteIfExists(run.resolve(f));
		module = new ProcessBuilder("bash", System.getProperty("basedir") + "/stubs/module.sh", "mod")
				.redirectErrorStream(true).redirectOutput(run.resolve("module.log").toFile()).start();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=bare/ttyApp", "pty,raw,echo=0,link=bare/ttyTest").start();
		waitFor(() -> new String(file("module.log")).contains("module on") && Files.exists(run.resolve("bare/ttyTest")), "the ports");
		modPort = run.resolve("mod/ttyProg").toString();
		appPort = run.resolve("bare/ttyApp").toString();
		testPort = run.resolve("bare/ttyTest").toString();
		System.setProperty("gnu.io.rxtx.SerialPorts", modPort + ":" + appPort + ":" + testPort);
		dev = new Serial(null);
		dev.enableCallback(false);
		assertTrue(dev.open(testPort));
	}

	@AfterClass
	public static void tearDownPorts() {
		dev.close();
		module.descendants().forEach(ProcessHandle::destroy);
		module.destroy();
		socat.destroy();
	}

	@Before
	public void start() throws Exception {
		Files.deleteIfExists(run.resolve("mod/boot.bin"));
		Files.deleteIfExists(run.resolve("mod/flash.bin"));
		dev.reset();
		edt(() -> app = new SushiConfig());	// on the event thread, after the last test's windows are gone
	}

	@After
	public void close() {
		if (app.serial.isOpen()) app.serial.close();
		for (Window w : Window.getWindows()) SwingUtilities.invokeLater(w::dispose);
	}

	// Jobs ===========================================================================

	@Test
	public void startListsPortsProgramsAndImage() throws Exception {
		assertTrue(items(app.cmbPort).containsAll(Arrays.asList(modPort, appPort)));	// testPort is in use
		assertEquals(2, app.cmbProg.getItemCount());
		assertTrue(items(app.cmbProg).containsAll(Arrays.asList(MON, PROG)));
		assertEquals(PROG.equals(app.cmbProg.getSelectedItem()) ? 0xff0000 : 0xffffff, pixel());
		Files.move(run.resolve("ldr"), run.resolve("ldr.away"));	// started where there is no ./ldr
		try {
			edt(() -> assertEquals(0, new SushiConfig().cmbProg.getItemCount()));
		} finally {
			Files.move(run.resolve("ldr.away"), run.resolve("ldr"));
		}
	}

	@Test
	public void choosingProgramShowsItsImage() throws Exception {
		edt(() -> app.cmbProg.setSelectedItem(PROG));
		assertEquals(0xff0000, pixel());
		edt(() -> app.cmbProg.setSelectedItem(MON));
		assertEquals(0xffffff, pixel());
	}

	@Test
	public void writeBootsMonitorThenFlashesProgram() throws Exception {
		runToComplete(app.btnWrite);
		waitForCopy("mod/boot.bin", MON_LDR);
		waitForCopy("mod/flash.bin", PROG_LDR);
		assertTrue(app.btnOpen.isSelected());
		byte[] mon = file(MON_LDR);
		Files.write(run.resolve(MON_LDR), new byte[1024]);	// its end falls on a progress report
		try {
			Files.delete(run.resolve("mod/flash.bin"));
			List<Integer> bar = new ArrayList<>();
			edt(() -> app.barProgress.setString(""));
			app.barProgress.addChangeListener(e -> bar.add(app.barProgress.getValue()));
			runToComplete(app.btnWrite);
			waitForCopy("mod/flash.bin", PROG_LDR);
			edt(() -> assertTrue(bar.toString(), bar.stream().anyMatch(v -> v > 50 && v < 100)));
		} finally {
			Files.write(run.resolve(MON_LDR), mon);
		}
	}

	@Test
	public void bootSendsProgram() throws Exception {
		runToComplete(app.btnBoot);
		waitForCopy("mod/boot.bin", PROG_LDR);
		waitFor(() -> screen().contains("File send complete."), "File send complete.");
	}

	@Test
	public void autobaudErrorSendsNothingAndConsoleKeepsReceiving() throws Exception {
		open(appPort);
		SwingUtilities.invokeLater(app.btnMon::doClick);	// no reply at all
		assertEquals('@', readDev(2000));
		try {
			assertTrue(dialog().startsWith("Autobaud error"));
		} catch (AssertionError frozen) {
			dev.writestr("\0\0\0\0");	// ends the read that blocks the window, so the run ends instead of hanging
			throw frozen;
		}
		assertEquals(-1, readDev(500));
		SwingUtilities.invokeLater(app.btnWrite::doClick);	// a reply that does not start with 0xBF
		assertEquals('@', readDev(2000));
		dev.writestr("\u0000\u0034\u0000\u0000");
		assertTrue(dialog().startsWith("Autobaud error"));
		app.SerialReceive(87, 87);	// as a later Load Mon ends: no "w" and program follow
		assertEquals(-1, readDev(500));
		dev.writestr("still here\r\n");
		waitFor(() -> screen().contains("still here"), "text after the error");
	}

	@Test
	public void clickOnMainPanelClearsBar() throws Exception {
		edt(() -> {
			app.barProgress.setValue(70);
			app.barProgress.setString("70");
			app.pnlMain.dispatchEvent(new MouseEvent(app.pnlMain, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		});
		assertEquals(0, app.barProgress.getValue());
		assertEquals("", app.barProgress.getString());
	}

	@Test
	public void consoleButtonsSwitchPanels() throws Exception {
		edt(app.btnConsole::doClick);
		assertTrue(app.pnlConsole.isVisible() && !app.pnlMain.isVisible());
		edt(app.btnCloseConsole::doClick);
		assertTrue(app.pnlMain.isVisible() && !app.pnlConsole.isVisible());
	}

	@Test
	public void openPortToggle() throws Exception {
		open(appPort);
		edt(() -> app.cmbPort.setSelectedItem(modPort));
		assertFalse(app.btnOpen.isSelected());
		assertFalse(app.serial.isOpen());
		CommPort held = CommPortIdentifier.getPortIdentifier(modPort).open("test", 100);
		try {
			SwingUtilities.invokeLater(app.btnOpen::doClick);
			assertEquals("Port open error.", dialog());
			waitFor(() -> !app.btnOpen.isSelected(), "the toggle cleared");
		} finally {
			held.close();
		}
	}

	@Test
	public void screenShowsTextControlBytesAndConsumesXonXoff() throws Exception {
		open(appPort);
		dev.writestr("\u0013AB\rC\nxy\u0001\u007f~");
		waitFor(() -> screen().contains("~"), "the text");
		assertFalse(app.serial.xon);
		dev.write(0x11);
		waitFor(() -> app.serial.xon, "XON");
		String[] rows = rows();
		assertEquals("CB", rows[0]);
		assertEquals("xy[01][7f]~", rows[1]);
	}

	@Test
	public void typingSendsKeysWithEnterAsCr() throws Exception {
		open(appPort);
		type(KeyEvent.CHAR_UNDEFINED, 'a', '\n');
		assertEquals('a', readDev(2000));
		assertEquals('\r', readDev(2000));
	}

	@Test
	public void loadMonBootsMonitor() throws Exception {
		open(modPort);
		SwingUtilities.invokeLater(app.btnMon::doClick);
		waitForCopy("mod/boot.bin", MON_LDR);
		waitFor(() -> screen().contains("Autobaud...OK") && screen().contains("booted 87 bytes"), "the module's answer");
	}

	@Test
	public void loadLdrBootsChosenFile() throws Exception {
		open(modPort);
		SwingUtilities.invokeLater(app.btnLoad::doClick);
		choose(run.resolve(PROG_LDR));
		waitForCopy("mod/boot.bin", PROG_LDR);
	}

	@Test
	public void sendAsIhexFlashesChosenFile() throws Exception {
		open(modPort);
		SwingUtilities.invokeLater(app.btnMon::doClick);
		waitFor(() -> screen().contains("booted"), "the monitor");
		type('w', '\n');
		SwingUtilities.invokeLater(app.btnSend::doClick);
		choose(run.resolve(PROG_LDR));
		waitForCopy("mod/flash.bin", PROG_LDR);
		waitFor(() -> screen().contains("flash 1000 bytes"), "the module's answer");
	}

	@Test
	public void closingWindowClosesPort() throws Exception {
		open(appPort);
		app.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);	// not EXIT_ON_CLOSE, which would end the tests
		edt(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
		assertFalse(app.serial.isOpen());
		assertFalse(CommPortIdentifier.getPortIdentifier(appPort).isCurrentlyOwned());
	}

	@Test
	public void abortStopsHexSendAndEndRecordFollows() throws Exception {
		Path big = Files.write(run.resolve("big.bin"), new byte[4096]);
		open(appPort);
		app.serial.sendFile(big.toFile(), true);
		until("\n");
		app.serial.Abort();
		String[] records = until(":00000001FF\n").split("\n");
		assertTrue(records.length < 255);
		for (String r : records) assertTrue(r, r.matches(":[0-9A-F]{10,42}"));
	}

	// Rules ==========================================================================

	@Test
	public void hexRecordsPauseWhileXoff() throws Exception {
		byte[] data = new byte[0x111];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Path f = Files.write(run.resolve("hex.bin"), data);
		open(appPort);
		app.serial.sendFile(f.toFile(), true);
		String got = until("\n");
		dev.write(0x13);
		for (int ch; (ch = readDev(300)) >= 0;) got += (char) ch;
		assertFalse(got.contains(":00000001FF"));
		dev.write(0x11);
		String[] records = (got + until(":00000001FF\n")).split("\n");
		assertEquals(19, records.length);
		assertEquals(":10000000000102030405060708090A0B0C0D0E0F78", records[0]);
		assertEquals(":10010000000102030405060708090A0B0C0D0E0F77", records[16]);
		assertEquals(":0101100010DE", records[17]);
	}

	@Test
	public void hexRecordsPast64KiBFollowAnExtendedAddressRecord() throws Exception {
		byte[] data = new byte[0x10010];
		data[0xffff] = 1;
		data[0x10000] = 2;
		Path f = Files.write(run.resolve("hex64k.bin"), data);
		open(appPort);
		FileSender fs = new FileSender(f.toFile(), app.serial, true, app);
		fs.in.skip(0xfff0);	// the records before the boundary are as in hexRecordsPauseWhileXoff
		fs.cur = 0xfff0;
		new Thread(fs).start();
		String zeros = "00".repeat(15);
		assertEquals(":10FFF000" + zeros + "0100\n:020000040001F9\n:10000000" + "02" + zeros + "EE\n:00000001FF\n",
				until(":00000001FF\n"));
	}

	@Test
	public void screenWrapsAtColumn80AndScrollsAfterRow14() throws Exception {
		app.SerialReceive("a".repeat(80) + "b" + "\r\n".repeat(13) + "last");
		String[] rows = rows();
		assertEquals("b" + "a".repeat(79), rows[0]);
		assertEquals("last", rows[13]);
		app.SerialReceive("\n");
		rows = rows();
		assertEquals("", rows[0]);
		assertEquals("last", rows[12]);
		assertEquals("", rows[13]);
	}

	@Test
	public void progressSplitsWriteIntoTwoHalves() throws Exception {
		app.iSendMode = 2;
		app.SerialReceive(300, 600);
		edt(() -> assertEquals(25, app.barProgress.getValue()));
		app.iSendMode = 3;
		app.SerialReceive(300, 600);
		edt(() -> assertEquals(75, app.barProgress.getValue()));
		assertEquals("File Sending 300 / 600", app.barProgress.getString());
		app.SerialReceive(600, 600);
		edt(() -> assertEquals("Complete", app.barProgress.getString()));
		assertEquals(0, app.iSendMode);
	}

	@Test
	public void consoleJobsNeedOpenPort() throws Exception {
		SwingUtilities.invokeLater(app.btnMon::doClick);
		assertEquals("Port cannot open", dialog());
		SwingUtilities.invokeLater(app.btnLoad::doClick);
		assertEquals("Not connected.", dialog());
		SwingUtilities.invokeLater(app.btnSend::doClick);
		assertEquals("Not connected.", dialog());
	}

	// Helpers ========================================================================

	interface Step {
		void run() throws Exception;
	}

	static void edt(Step s) throws Exception {
		Exception[] thrown = {null};
		SwingUtilities.invokeAndWait(() -> {
			try {
				s.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null) throw thrown[0];
	}

	static void waitFor(BooleanSupplier ok, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
		}
	}

	static byte[] file(String name) {
		try {
			return Files.readAllBytes(run.resolve(name));
		} catch (IOException e) {
			return new byte[0];
		}
	}

	static void waitForCopy(String got, String of) throws InterruptedException {
		waitFor(() -> Arrays.equals(file(got), file(of)), got + " equal to " + of);
	}

	static List<Object> items(JComboBox<Object> cmb) {
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < cmb.getItemCount(); i++) l.add(cmb.getItemAt(i));
		return l;
	}

	int pixel() throws Exception {
		BufferedImage im = new BufferedImage(100, 320, BufferedImage.TYPE_INT_RGB);
		edt(() -> app.lblImage.getIcon().paintIcon(null, im.getGraphics(), 0, 0));
		return im.getRGB(50, 160) & 0xffffff;
	}

	// Write or Boot of the test program on the module's port, until the bar reads "Complete".
	void runToComplete(JButton b) throws Exception {
		edt(() -> {
			app.cmbPort.setSelectedItem(modPort);
			app.cmbProg.setSelectedItem(PROG);
		});
		SwingUtilities.invokeLater(b::doClick);
		waitFor(() -> "Complete".equals(app.barProgress.getString()), "Complete");
	}

	void open(String port) throws Exception {
		edt(() -> {
			app.cmbPort.setSelectedItem(port);
			app.btnOpen.doClick();
		});
		assertTrue(app.serial.isOpen());
	}

	// Key presses as the screen's key listener gets them when it has the focus.
	void type(char... keys) throws Exception {
		edt(() -> {
			for (char k : keys) {
				for (KeyListener l : app.txtConsole.getKeyListeners()) {
					l.keyPressed(new KeyEvent(app.txtConsole, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, k));
				}
			}
		});
	}

	String screen() {
		return app.txtConsole.getText().replace("\0", "");
	}

	String[] rows() throws Exception {
		edt(() -> {});
		return screen().split("\r\n", -1);
	}

	// A byte from the test's end of the bare pair, or -1 when none comes in time.
	static int readDev(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			int ch = dev.read();
			if (ch >= 0) return ch;
		}
		return -1;
	}

	static String until(String end) {
		StringBuilder s = new StringBuilder();
		while (s.indexOf(end, Math.max(0, s.length() - end.length())) < 0) {
			int ch = readDev(3000);
			if (ch < 0) fail("no " + end + " after " + s);
			s.append((char) ch);
		}
		return s.toString();
	}

	static <T extends Component> T find(Class<T> type) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				T c = find(type, w);
				if (c != null && c.isShowing()) return c;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shows");
	}

	static <T> T find(Class<T> type, Component c) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				T t = find(type, k);
				if (t != null) return t;
			}
		}
		return null;
	}

	static String dialog() throws Exception {
		JOptionPane p = find(JOptionPane.class);
		edt(SwingUtilities.getWindowAncestor(p)::dispose);
		return p.getMessage().toString();
	}

	static void choose(Path f) throws InterruptedException {
		JFileChooser c = find(JFileChooser.class);
		SwingUtilities.invokeLater(() -> {
			c.setSelectedFile(f.toFile());
			c.approveSelection();
		});
	}
}
