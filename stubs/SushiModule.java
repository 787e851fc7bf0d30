/*
 * Stand-in for the SUSHI Eurorack module, not its firmware: it sits on the far end of a virtual
 * serial port so that SushiConfig's serial jobs can run where no module is attached.
 * '@' gets the autobaud reply; the raw loader stream that follows is kept in DIR/boot.bin; then it
 * acts as a small monitor: it answers each line, and after "w" takes Intel HEX records into a flash
 * image, sending XOFF/XON around each record, and writes DIR/flash.bin at the end record.
 * Usage: java stubs/SushiModule.java PORT DIR
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class SushiModule {
	static final int CLOCK = 48000000;	// UART clock of the stand-in, for the divisor it reports
	static LinkedBlockingDeque<Integer> rx = new LinkedBlockingDeque<>();
	static OutputStream tx;
	static Path dir;

	public static void main(String[] args) throws Exception {
		dir = Files.createDirectories(Paths.get(args[1]));
		InputStream in = new FileInputStream(args[0]);
		tx = new FileOutputStream(args[0]);
		Thread reader = new Thread(() -> {
			try {
				for (int ch; (ch = in.read()) >= 0;) rx.put(ch);
			} catch (Exception e) {
				System.out.println("port closed: " + e);
			}
			System.exit(0);
		});
		reader.setDaemon(true);
		reader.start();
		System.out.println("module on " + args[0] + ", files in " + dir.toAbsolutePath());
		while (true) {
			while (rx.take() != '@') {}
			int div = CLOCK / 16 / 57600;
			send(0xBF, div & 255, div >> 8, 0x00);
			// the loader follows the reply at once and ends when the line is quiet
			ByteArrayOutputStream ldr = new ByteArrayOutputStream();
			for (Integer ch = rx.poll(2, TimeUnit.SECONDS); ch != null; ch = rx.poll(300, TimeUnit.MILLISECONDS)) {
				ldr.write(ch);
			}
			save("boot.bin", ldr.toByteArray());
			say("booted " + ldr.size() + " bytes");
			for (String line; (line = line()) != null;) {
				System.out.println("line: " + line);
				if (line.equals("w")) flash();
				else say("monitor got: " + line);
			}
		}
	}

	// A line ended by CR or LF; null when '@' starts it, left in rx for the next autobaud.
	static String line() throws InterruptedException {
		StringBuilder s = new StringBuilder();
		while (true) {
			int ch = rx.take();
			if (ch == '\r' || ch == '\n') {
				if (s.length() > 0) return s.toString();
			} else if (ch == '@' && s.length() == 0) {
				rx.putFirst(ch);
				return null;
			} else {
				s.append((char) ch);
			}
		}
	}

	// Intel HEX records up to the end record, placed by address in a flash image.
	static void flash() throws Exception {
		byte[] image = new byte[0x10000];
		int size = 0, bad = 0, base = 0;
		for (String rec; (rec = line()) != null;) {
			send(0x13);
			try {
				byte[] b = HexFormat.of().parseHex(rec.substring(rec.indexOf(':') + 1));
				int sum = 0;
				for (byte x : b) sum += x;
				if ((sum & 255) != 0 || b.length != (b[0] & 255) + 5) throw new IllegalArgumentException("checksum or length");
				if (b[3] == 1) {
					save("flash.bin", Arrays.copyOf(image, size));
					say(bad == 0 ? "flash " + size + " bytes" : bad + " bad records");
					send(0x11);
					return;
				}
				if (b[3] == 4) {
					base = ((b[4] & 255) << 8 | (b[5] & 255)) << 16;	// extended linear address
				} else {
					int addr = base + ((b[1] & 255) << 8 | (b[2] & 255));
					if (addr + b.length - 5 > image.length) image = Arrays.copyOf(image, addr + 0x10000);
					System.arraycopy(b, 4, image, addr, b.length - 5);
					size = Math.max(size, addr + b.length - 5);
				}
			} catch (RuntimeException e) {
				System.out.println("bad record " + rec + ": " + e.getMessage());
				bad++;
			}
			send(0x11);
		}
	}

	static void save(String name, byte[] data) throws Exception {
		Files.write(dir.resolve(name), data);
		System.out.println(data.length + " bytes written to " + dir.resolve(name));
	}

	static void say(String s) throws Exception {
		tx.write((s + "\r\n").getBytes("US-ASCII"));
	}

	static void send(int... bytes) throws Exception {
		for (int b : bytes) tx.write(b);
	}
}
