/*
 * Wraps one RXTX serial port: it opens the port at 57600 baud 8N1, writes with software XON/XOFF
 * pausing, reads, and starts FileSender threads. Incoming data reaches serialEvent, which turns
 * XON (0x11) and XOFF (0x13) bytes into the shared xon flag and passes the other bytes to the
 * callback as a string. write and FileSender poll xon. open must succeed before write, read or
 * close, because those use the streams and port that open sets.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.swing.JComboBox;

// RXTXでRS-232C COMポートとデータをやり取りするためのクラス
public class Serial implements SerialPortEventListener {
	CommPortIdentifier comID = null;
	SerialPort port = null;
	OutputStream outstrm;
	InputStream instrm;
	SerialCallback callback;
	boolean enablecallback;
	byte[] capture;
	int captureidx;
	FileSender fs;
	Thread th;
	/**
	 * Set from serialEvent and read by the sending thread, where write blocks while it is false.
	 */
	public volatile boolean xon;
	
	public Serial(SerialCallback cb) {
		callback = cb;
		capture = new byte[1024];
		captureidx = 0;
		th = null;
		xon = true;
		enablecallback = true;
	}
	// callbackによるデータ受信の許可
	public void enableCallback(boolean enable) {
		enablecallback = enable;
	}
	// XON/XOFFフローコントロールの切り替え
	public void setFlowControl(boolean b) {
		try {
			if (b) {
				port.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
			} else {
				port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			}
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}
	}
	// 有効なCOMポートの列挙
	public void enumPorts(JComboBox cmb) {
		Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
		while (portEnum.hasMoreElements()) {
			CommPortIdentifier portIdentifier = portEnum.nextElement();
			if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				cmb.addItem(portIdentifier.getName());
			}
			System.out.println(portIdentifier.getName()); 
		}
	}
	// 接続状態の確認
	public boolean isOpen() {
		// comID stays non-null only after open succeeds, and close clears it.
		if (comID == null) return false;
		return true;
	}
	// ポートを開く (57600,8,1,none)
	public boolean open(String name) {
		try {
			comID = CommPortIdentifier.getPortIdentifier(name);
		} catch (NoSuchPortException e1) {
			e1.printStackTrace();
			comID = null;
		}
		if (comID!=null) {
			try {
				port = (SerialPort)comID.open(
						"SushiConfig",	// アプリケーションを識別する文字列
						2000			// ポートを待つ時間(ms)
						);
				port.setSerialPortParams(
						57600,								// baudrate
						SerialPort.DATABITS_8,				// databit
						SerialPort.STOPBITS_1,				// stopbit
						SerialPort.PARITY_NONE				// parity
						);
				port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				port.enableReceiveTimeout(100);		// read() returns -1 after 100 ms with nothing to read

				instrm = port.getInputStream();			// 入力ストリームを得る
				outstrm = port.getOutputStream();	// 出力ストリームを得る
				
				// Registering the listener and enabling data-available notification is what makes
				// serialEvent run.
				port.addEventListener(this);
				port.notifyOnDataAvailable(true);
			} catch (UnsupportedCommOperationException e1) {
				e1.printStackTrace();
				comID = null;
				return false;
			} catch (PortInUseException e1) {
				e1.printStackTrace();
				comID = null;
				return false;
			} catch (TooManyListenersException e1) {
				System.out.println("Error: "+e1);
				comID = null;
				return false;
			} catch (IOException e1) {
				e1.printStackTrace();
				comID = null;
				return false;
			}
			return true;
		}
		return false;
	}
	// ポートを閉じる
	public void close() {
		try {
			// Needs an open port; both fields are nulled afterwards so isOpen reports false.
			outstrm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Close");
		port.close();
		comID = null;
		port = null;
	}
	// バイナリを直接書き込む
	public void write(int ch) {
		// Polls every 10 ms with no timeout, so without an XON the caller, including the
		// FileSender thread, waits indefinitely.
		while (xon == false) {			// XOFF中は待機
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		try {
			outstrm.write(ch);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	// 文字列を普通に書き込む
	public void writestr(String s) {
		for (int i=0; i<s.length(); i++) {
			// Each char goes out as its low 8 bits, so only single-byte text such as the ASCII hex
			// records passes through unchanged.
			write(s.codePointAt(i)&255);
		}
	}
	// 受信済みのバイト数
	public int available() {
		try {
			return instrm.available();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
	// 1バイト読み込む
	public int read() {
		try {
			return instrm.read();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
	// 受信バッファをreset
	public void reset() {
		try {
			// Discards only what is already buffered.
			while (instrm.available()>0) {
				instrm.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	void sendFile(File file, boolean hex) {
		// 指定したバイナリファイルを送信
		// hex : trueでIntelHex形式，falseで直接書き込みとする
		
		fs = new FileSender(file, this, hex, callback);
		// Each call starts a new thread and replaces fs and th, so Abort reaches only the latest
		// sender.
		th = new Thread(fs);
		th.start();
	}
	void Abort() {
		// Only sets the sender's exit flag, which raw-mode sending does not check.
		if (th != null && th.isAlive()) {
			fs.abort();
		}
	}
	// 受信イベント
	public void serialEvent(SerialPortEvent ev) {
		// While callbacks are disabled, incoming bytes stay unread and xon is not updated.
		if (enablecallback==false) return;
		if (ev.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			StringBuilder sb = new StringBuilder();
			
			try {
				// 受信済みのデータをまとめて読み出してcallbackに渡す
				while (instrm.available()>0) {
					int ch=instrm.read();
					// Flow-control bytes are consumed here and never reach the callback.
					if (ch == 0x11) {
						// XON
						xon = true;
					}
					else if (ch == 0x13) {
						// XOFF
						xon = false;
					} else
					{
						sb.appendCodePoint(ch);
					}
				}
				callback.SerialReceive(sb.toString());
			} catch (IOException ex) {
				ex.printStackTrace();
				// A read error ends the whole application.
				System.exit(1);
			}
		} 
	}
}
