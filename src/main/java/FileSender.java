/*
 * Sends a file through Serial on its own thread, either as raw bytes or as Intel HEX text records.
 * run reads the file from start to end, keeps the byte offset in cur, and reports progress as
 * (cur, len) through the callback. Hex mode pauses while the Serial's xon flag is false, and only
 * the hex loop checks the exit flag that abort sets.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSender implements Runnable {
	int len, cur;
	FileInputStream in;
	Serial serial;
	SerialCallback callback;
	boolean hexMode;
	boolean wait;
	volatile boolean exit;
	String s;
	
	FileSender(File file, Serial ser, boolean hex, SerialCallback cb) {
		serial = ser;
		callback = cb;
		len = (int)file.length();
		cur = 0;
		hexMode = hex;
		
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		wait = false;
	}
	
	/**
	 * Writes the low byte of n as two uppercase hex digits, high nibble first.
	 */
	void sendHex1(int n) {
		char[] hexchar = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		serial.write(hexchar[(n>>4) & 15]);
		serial.write(hexchar[(n>>0) & 15]);
	}
	void sendHex2(int n) {
		sendHex1(n>>8);
		sendHex1(n>>0);
	}
	void abort() {
		exit = true;
	}
	
	public void run() {
		
		try {
			if (hexMode) {
				serial.xon = true;
				while (exit == false) {
					// 通信のためXONを受信するまで待機
					if (serial.xon == false) {
						try {
							System.out.println("wait");
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// 一度の送信は16 byte まで
					int l = len - cur;
					if (l<=0) break;
					if (l>=16) l=16;
					
					int sum;
					// 合計の計算用に事前にこのデータブロックのバイト数とアドレスを合計しておく
					sum = l;
					sum += (cur>>8);
					sum += cur;
					
					// ヘッダを作成 : バイト数，アドレス，データの種類(0固定)
					// At each 64 KiB boundary an extended linear address record (type 04) first gives the upper 16 bits.
					s = ((cur & 0xffff) == 0 && cur > 0) ? String.format(":02000004%04X%02X\n", cur>>16, (-(6+(cur>>24)+(cur>>16)))&255) : "";
					s += String.format(":%02X%04X00",l,cur&0xffff);
					
					// データを読み出し
					for (int i=0; i<l; i++) {
						int ch = in.read();
						s += String.format("%02X",ch&255);
						sum += ch;
					}
					
					// 合計値の補数をチェックサムとして追加
					s += String.format("%02X\n", (-sum)&255);
					
					// 送信
					serial.writestr(s);
					cur += l;
					
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						
					// 任意の位置で current pos を表示 (ここでは1ブロックごと
					callback.SerialReceive(cur,len);
				};
				// 送信終了後に送信量を表示
				callback.SerialReceive(cur,len);
				// 終了レコードを送信
				s = ":00000001FF\n";
				serial.writestr(s);
				in.close();
			} else {
				while (in.available()>0) {
					int ch = in.read();
					serial.write(ch);
					cur++;
					
					// 256バイトごとに waitする
					if ((cur&255)==0) {
						Thread.sleep(10);
					}
					// 1024バイトごとに current pos を表示 (the end is shown once, after the loop)
					if ((cur&1023)==0 && cur<len) {
						callback.SerialReceive(cur,len);
					}
				};
				// 送信終了後に送信量を表示
				callback.SerialReceive(cur,len);
			}

			in.close();
			callback.SerialReceive("\r\nFile send complete.\r\n");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
