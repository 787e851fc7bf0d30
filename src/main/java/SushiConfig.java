/*
 * Swing window that loads program files from the ./ldr folder onto a module through a serial port,
 * and shows a small text console of the serial traffic. The constructor builds a main panel and a
 * console panel in the same area, with one shown at a time. On macOS it loads the native serial
 * library, and it fills the port and program lists. Write and Boot set iSendMode and call loadLdr,
 * which checks the module's reply to '@' before sending. Serial then reports progress through
 * SerialReceive(cur, len), which moves the progress bar and, for Write, sends the selected program
 * as a second stage after the monitor. Received text goes through appendScr into the byScr grid,
 * and updateScr, run on the event thread, shows that grid.
 */
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serial is given this object as its callback, so serial text and send progress come back through
 * the two SerialReceive overloads.
 */
public class SushiConfig extends JFrame implements KeyListener, ChangeListener, SerialCallback, ActionListener, MouseListener {
	private static final long serialVersionUID = 1L;
	
	JMenuBar menubar;
	
	JComboBox<Object> cmbPort;
	JComboBox<Object> cmbProg;
	JToggleButton btnOpen;
	JButton btnWrite;
	JButton btnBoot;
	JButton btnMon;
	JButton btnLoad;
	JButton btnSend;
	JButton btnConsole;
	JButton btnCloseConsole;
	JPanel pnlMain;
	JPanel pnlConsole;
	JTextArea txtConsole;
	JLabel lblImage;
	JLabel lblDesc;
	JLabel lblDescWrite;
	JLabel lblDescBoot;
	JLabel lblDescConsole;
	JProgressBar barProgress;
	
	Serial serial; 
	
	/**
	 * Button handlers set this just before loadLdr. The progress callback reads it to scale the
	 * bar and to decide whether a second stage follows. It goes back to 0 when a transfer in mode
	 * 1 or 3 completes, or when autobaud fails.
	 */
	int iSendMode = 0; // 0:none 1:boot1 2:flash 3:boot2
	
	
	// Text screen ================================================================================
	
	byte byScr[][];
	/**
	 * Column of the next character in byScr, from 0 to 79.
	 */
	int iCurX;
	/**
	 * Row of the next character in byScr, from 0 to iCurYMax-1; newline keeps it on the last row
	 * by scrolling.
	 */
	int iCurY;
	
	/**
	 * Number of console rows kept; a line feed on the last row scrolls the grid up by one row.
	 */
	static final int iCurYMax = 14;
	
	/**
	 * Set when the console panel is shown and cleared when the main panel returns.
	 */
	boolean fOpenConsole = false;

	
	
	// os name ===================================================================================
	
	private static final String OSNAME = System.getProperty("os.name").toLowerCase();
	
	// main =======================================================================================
	
	public SushiConfig(){
		
		System.out.println("OS:" + OSNAME);
		
        // Builds the native library path from the first class path entry, cut at ';', made
        // absolute and normalized. For example, "/app/SushiConfig.jar" gives
        // "/app/librxtxSerial.jnilib". A path with no '/' gives the bare file name.
        String jarPath = System.getProperty("java.class.path");
        String libpath = jarPath;
        int p = jarPath.indexOf(";");
        if (p>=0) {
            // more than one entry
        	libpath = jarPath.substring(0, p);
        }
        File jarfile = new File(libpath);
        libpath = jarfile.getAbsolutePath();
        		
        	Path path = Paths.get(libpath);
        	libpath = path.normalize().toString();
        	p = libpath.lastIndexOf("/");
        	if (p >= 0) libpath = libpath.substring(0, p) + "/librxtxSerial.jnilib";
        	else libpath = "librxtxSerial.jnilib";
		
        System.out.println("Path:" + libpath);
		// The library is loaded only on macOS, and a failed load ends the program with status 1.
		if (OSNAME.indexOf("mac") >= 0) {
			try {
				System.load(libpath);
			}catch(UnsatisfiedLinkError e) {
				System.out.println("Jnilib load Error");
				System.exit(1);
			}
		}
		
		JFrame frame= this;
		frame.setTitle("Sushi Config");
		
	
		// use Nimbus look and feel if available
		try {
		        // Nimbus is used if it is installed; any exception is ignored and the default look
		        // and feel stays.
		        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
		            if ("Nimbus".equals(info.getName())) {
		            	UIManager.setLookAndFeel(info.getClassName());
		                break;
		            }
		        }
		   
		} catch (Exception e1) {
		}


		//Swing
		menubar = new JMenuBar();
		// With no layout manager, every component below is placed by its setBounds call.
		frame.setLayout(null);
		
		//Label
		JLabel lblTitle;
		lblTitle = new JLabel("Sushi Config");
		lblTitle.setBounds(30, 10, 100, 20);
		
		
		JPanel pnlPort = new JPanel();		
		pnlConsole = new JPanel(null);
		pnlMain = new JPanel(null);
		
		pnlPort.setBounds(20, 10, 600, 40);
		pnlPort.setLayout(null);
					
		// The console and main panels share the same bounds; actionPerformed switches between them
		// by visibility.
		pnlConsole.setBounds(20,60, 600, 340);
		pnlMain.setBounds(20, 60, 600, 340);
		
		//pnlPort
		JLabel lblPort = new JLabel("Port :");

		

		//pnlMain

		cmbProg = new JComboBox<>();
		lblImage = new JLabel();
		lblDesc = new JLabel("<html>"	
						+ "<b>HOW TO CUSTOMIZE THE SUSHI MODULE</b>"
						+ "<br/>"					
						+ "<ol><li>Set SUSHI module's jumper to 'PROG' position</li>"
						+ "<li>Turn Eurorack system power on</li>"
						+ "<li>Connect PC/Mac to SUSHI module with USB cable</li>"
						+ "<li>Select Port (Win:Prolific USBxxx / Mac:tty.usbserial)</li>"
						+ "<li>Choose Program and Press 'Write'</li>"
						+ "<li>Turn Eurorack system power off and move jumper to 'NORM' position</li>"
						+ "</ol>"
						+ "</html>");
		lblDescWrite = new JLabel("<html>Write selected program to Flash</html>");
		lblDescBoot = new JLabel("<html>Boot selected program this time only</html>");
		lblDescConsole = new JLabel("<html>Open Console for debug</html>");
		btnWrite = new JButton("Write");
		btnWrite.addActionListener(this);
		btnBoot = new JButton("Boot");
		btnBoot.addActionListener(this);
		btnConsole = new JButton("Open Console");
		btnConsole.addActionListener(this);
		barProgress = new JProgressBar();
		// The console cannot be edited, but its key listener passes typed keys to the port through
		// keyPressed.
		txtConsole = new JTextArea(25, 80);
		txtConsole.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		txtConsole.addKeyListener(this);
		txtConsole.setEditable(false);
		txtConsole.getCaret().setVisible(true);
		txtConsole.setBounds(20,50, 560, 260);
		
		JLabel lblProg = new JLabel("Prog :");

		pnlMain.add(lblProg);
		pnlMain.add(cmbProg);
		pnlMain.add(lblDesc);
		pnlMain.add(btnWrite);
		pnlMain.add(lblDescWrite);
		pnlMain.add(btnBoot);
		pnlMain.add(lblDescBoot);
		pnlMain.add(lblDescConsole);
		pnlMain.add(btnConsole);
		pnlMain.add(lblImage);
		pnlMain.add(barProgress);
		// Clicking empty space on the main panel clears the progress bar (see mouseClicked).
		pnlMain.addMouseListener(this);
		

		lblProg.setBounds(20, 5, 100, 30);
		cmbProg.setBounds(60,5,300,30);
		lblDesc.setBounds(20, 30, 450, 170);
		lblImage.setBounds(450, 10, 100, 320);
		
		btnWrite.setBounds(60,190,130,30);
		lblDescWrite.setBounds(200, 190, 200, 30);
		btnBoot.setBounds(60,230,130,30);
		lblDescBoot.setBounds(200, 230, 200, 30);
		btnConsole.setBounds(60,270,130,30);
		lblDescConsole.setBounds(200, 270, 200, 30);
		barProgress.setBounds(60, 310, 360, 20);
		
		// pnlPort
		pnlPort.add(lblPort);

		btnOpen = new JToggleButton("Open Port");
		btnMon = new JButton("Load Mon");
		btnLoad = new JButton("Load LDR");
		btnSend = new JButton("SendAsIHEX");
		btnCloseConsole = new JButton("Close Console");
		
		pnlConsole.add(btnOpen);
		pnlConsole.add(btnMon);
		pnlConsole.add(btnLoad);
		pnlConsole.add(btnSend);
		pnlConsole.add(btnCloseConsole);
		pnlConsole.add(txtConsole);

		
		btnOpen.setBounds(20,5,100,30);
		btnOpen.addChangeListener(this);	
		btnMon.setBounds(125,5,100,30);
		btnMon.addActionListener(this);
		btnLoad.setBounds(230,5,100,30);
		btnLoad.addActionListener(this);
		btnSend.setBounds(335,5,100,30);
		btnSend.addActionListener(this);
		btnCloseConsole.setBounds(440,5,120,30);
		btnCloseConsole.addActionListener(this);

		
		frame.setBounds(100, 100, 660, 460);
		frame.setResizable(false);
		frame.add(pnlPort);
		frame.add(pnlConsole);
		frame.add(pnlMain);

		
	    frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
	    
	    // Closing the window closes an open port first. serial is assigned below, before the
	    // window can be closed.
	    addWindowListener(new WindowAdapter() {
	        public void windowClosing( WindowEvent e ){
	        	if(serial.isOpen()){
		            serial.close();            	
	        	}
	        }
	    });
		
		//Serial
		serial = new Serial(this);
		
		//Text screen
		byScr = new byte[iCurYMax][80];
		iCurY = 0;
		iCurX = 0;
		
		//load prog list
		File file = new File("./ldr");
		// Every ".ldr" file in ./ldr becomes a program entry, with underscores shown as spaces.
		// setImageDisp and the send code reverse this mapping to rebuild the file names. A missing
		// folder gives no entries, and with no entries no image is shown.
		File list[] = file.listFiles();
		if(list == null) list = new File[0];
		for(int i=0; i<list.length; i++){
			String s = list[i].getName(); 
			if(s.endsWith(".ldr")){
				s = s.substring(0, s.length() - 4);
				s = s.replace('_', ' ');
				cmbProg.addItem(s);				
			}			
		}
		
		cmbPort = new JComboBox<>();
		cmbPort.addActionListener(this);
		
		lblPort.setBounds(20, 5, 50, 30);
		cmbPort.setBounds(60,5,150,30);
		serial.enumPorts(cmbPort);
		
		pnlPort.add(cmbPort);
		// The listener is added only after the list is filled, so adding items here sends no
		// events to actionPerformed.
		cmbProg.addActionListener(this);

		pnlMain.setVisible(true);
		pnlConsole.setVisible(false);
		
		frame.setVisible(true);
		
		// Shows the image of the first program, if the list has one.
		if(cmbProg.getSelectedItem() != null) setImageDisp(cmbProg.getSelectedItem().toString());
		
		System.out.println("SushiConfig Initialized");
	}
	
	/**
	 * Turns the displayed name back into a file name by replacing spaces with underscores.
	 * "SUSHIMON (Utility Monitor)" gives "./ldr/SUSHIMON_(Utility_Monitor).png", which is scaled
	 * to 100 x 320.
	 */
	void setImageDisp(String s){
		s = s.replace(' ', '_');
		String strImagePath = "./ldr/" + s + ".png";

		ImageIcon img = new ImageIcon(strImagePath);
		lblImage.setIcon(new ImageIcon(img.getImage().getScaledInstance(100, 320, Image.SCALE_SMOOTH)));
		
	}

	// entry point ====================================================================
	public static void main(String[] args) {		
		// The constructor has already made the frame visible; this call shows it again.
		new SushiConfig().setVisible(true);
	}
	
	// Text screen ====================================================================
	synchronized void updateScr(){
		// Each row becomes a string in the platform charset, followed by CRLF. The method is
		// synchronized with appendScr so that rows can't scroll while the text is built. Callers
		// reach it through invokeLater because setText must run on the event thread.
		String s = "";
		for(int i=0;i<iCurYMax;i++){
			s += new String(byScr[i]);
			s += "\r\n";
		}
		txtConsole.setText(s);
	}
	
	/**
	 * Scrolling moves row references up by one and puts a new blank row at the bottom. For
	 * example, with iCurY at 13, the increment gives 14, which is set back to 13 before the
	 * scroll.
	 */
	void newline(){
		iCurY++;
		if(iCurY >= iCurYMax){
			iCurY = iCurYMax - 1;
			for(int i=0;i<iCurYMax-1;i++){
				byScr[i] = byScr[i+1];
			}
			byScr[iCurYMax-1] = new byte[80];
		}
	}
	
	// append 1 character
	void appendChar(int ch){
		
		// Printable ASCII is stored at the cursor. After column 79 the column goes back to 0 on
		// the same row, so text overwrites that row instead of moving to a new one. CR only resets
		// the column and LF only moves the row, so a lone LF keeps the column.
		if((ch >= 0x20) && (ch < 0x7f)){
			byScr[iCurY][iCurX] = (byte) ch;
			iCurX++;
			if(iCurX >= 80) iCurX = 0;
		}
		if(ch == 0x0d){
			iCurX = 0;
		}
		if(ch == 0x0a){
			newline();
		}
		
	}
	
	synchronized void appendScr(String s){

		for(int i=0;i<s.length();i++){
			int ch = s.charAt(i);
			
			// CR and LF keep their cursor meaning. Other control characters and codes of 0x7f or
			// above are shown as four characters, so ESC (0x1b) appears as "[1b]".
			if((ch == 0x0a) || (ch == 0x0d)){
				appendChar(ch);
			}else if(((ch >= 0x00) && (ch < 0x20))||(ch >= 0x7f)){
				String h = String.format("[%02x]", ch);
				appendChar(h.codePointAt(0));
				appendChar(h.codePointAt(1));
				appendChar(h.codePointAt(2));
				appendChar(h.codePointAt(3));
			}else{
				appendChar(ch);
			}
			
		}
	
	}
	
	// Message Dialog =================================================================
	public void message(String s){
		// Modal warning dialog over this frame; the caller waits until it is closed.
		JOptionPane.showMessageDialog(this, s, "Sushi Config", JOptionPane.WARNING_MESSAGE);
	}


	
	// Key events =====================================================================
	@Override
	public void keyReleased(KeyEvent e) {
		
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter is sent as CR. Only codes from 0x01 to 0xff go to the port, so undefined key
		// characters such as 0xffff are dropped, and keys are ignored while the port is closed.
		int ch = e.getKeyChar();
		if(ch == 0x0a) ch = 0x0d;

		if(((ch & 0xff00) == 0x0000)  && (ch != 0)){
			if(serial.isOpen()){
				serial.write(ch);
			}
		}
		
	}
	
	// Serial Receiver callback =========================================================
	@Override
	public void SerialReceive(final int cur, final int len) {
		// The leading CR puts the cursor back at column 0, so each progress report overwrites the
		// last one on the same row.
		String s = String.format("\rFile Sending...%d / %d", cur, len); 
		
		appendScr(s);
				
		// Boot fills the whole bar, Write's monitor stage fills 0 to 50 and its second stage fills
		// 50 to 100. For example, cur 300 of len 600 in mode 3 gives 300*50/600 + 50 = 75. In mode
		// 0 iProgress keeps its last value.
		switch(iSendMode){
		case 1: //boot
			iProgress = cur * 100 / len;
			break;
		case 2: //write
			iProgress = cur * 50 / len;
			break;
		case 3: //second boot
			iProgress = cur * 50 / len + 50;
			break;
		}

		// The value is copied into a final local so the runnable can use it on the event thread.
		final int iProg = iProgress;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateScr();
				if(iProg == 100) barProgress.setString("Complete");
				else barProgress.setString(String.format("File Sending %d / %d", cur, len));
				
				barProgress.setValue(iProg);
				
			}
		});
		
		
		// When a mode 2 upload completes, mode 3 starts. The code waits 1 s, sends "w\r", waits
		// another 1 s, then sends the selected program. These sleeps block the thread that
		// delivered this callback.
		if(cur == len){
			//complete
			if(iSendMode == 2){
				//2nd stage transmit start
				iSendMode = 3;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				serial.writestr("w\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Uses the same spaces-to-underscores mapping as setImageDisp to find the selected
				// program's file.
				String str = cmbProg.getSelectedItem().toString();
				str = str.replace(' ', '_');
				File file = new File("./ldr/" + str + ".ldr");
				serial.sendFile(file, true);
			}else{
				iSendMode = 0;
			}
		}
		
		
	}

	// Serial text receive callback =====================================================
	@Override
	public void SerialReceive(String s) {
		// Text is added to the grid at once, and the display is redrawn later on the event thread.
		appendScr(s);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateScr();
			}
		});
		
		
	}
	
	
	// load ldr file =========================================================================
	void loadLdr(File file){
		// Turning the callback off stops serial input from reaching SerialReceive, so the reply
		// bytes can be read directly here.
		serial.enableCallback(false);
		serial.write(0x40); //@
		
		// wait for response
		int b0,b1,b2,b3;
		// Waits up to 10 x 100 ms, about 1 s, for four reply bytes. After that the four bytes are
		// read whether or not they arrived.
		for(int i=0;i<10;i++){
			if(serial.available() >= 4){
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		b0 = serial.read();
		b1 = serial.read();
		b2 = serial.read();
		b3 = serial.read();
		
		// Only the first reply byte is checked; the other three are only printed in the status
		// line.
		if((b0 & 0xff) == 0xbf){
		}else{
			iSendMode = 0;	// a later transfer must not go on to Write's second stage
			message("Autobaud error\r\nComfirm usb connection, selected port, SUSHI module's jumper and reset.");
			serial.reset();
			serial.enableCallback(true);
			return;
		}
		//reset
		serial.reset();
		serial.enableCallback(true);

		appendScr("Autobaud...OK"
				+ "  (header:"+String.format("%02x", b0)+" DLL:"+String.format("%02x", b1)
				+" DLH:"+String.format("%02x", b2)+" fin:"+String.format("%02x", b3)+")\r\n");
		
		// The upload reports its progress through SerialReceive(cur, len), which uses iSendMode as
		// set by the caller.
		serial.sendFile(file, false);

	}

	
	// EVENTS =================================================================================
	// Port Open button =======================================================================
	@Override
	public void stateChanged(ChangeEvent ev) {
		Object srcobj = ev.getSource();
		// Selecting the toggle opens the chosen port. If that fails, the toggle is cleared, which
		// calls this method again through the else branch; the port is not open, so nothing more
		// happens.
		if(srcobj == btnOpen){
			JToggleButton btn = (JToggleButton)srcobj;
			if(btn.isSelected()){
				if(!serial.isOpen()){
					System.out.println("open " + cmbPort.getSelectedItem().toString());
					if(!serial.open(cmbPort.getSelectedItem().toString())){
						message("Port open error.");
						btn.setSelected(false);
					}
				}
			}else{
				if(serial.isOpen()) serial.close();
			}
		}
		
	}

	// callback =============================================================
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object srcobj = ev.getSource();
		
		if(srcobj == btnCloseConsole){
			pnlMain.setVisible(true);
			pnlConsole.setVisible(false);
			fOpenConsole = false;
		}else if(srcobj == cmbPort){
			System.out.println("cmb");
			// Choosing another port clears the toggle, which closes any open port through
			// stateChanged.
			if(btnOpen.isSelected()) btnOpen.setSelected(false);
		}else if(srcobj == btnWrite){
			if(!serial.isOpen()){
				// Selecting the toggle fires stateChanged, which opens the port synchronously. If
				// opening fails, the toggle is cleared and nothing is sent.
				btnOpen.setSelected(true);
				if(!serial.isOpen()) return;
			}
			
			// The bar shows text once a transfer starts, and SerialReceive sets that text.
			barProgress.setStringPainted(true);
		
			//boot mon.ldr
			File file = new File("./ldr/SUSHIMON_(Utility_Monitor).ldr");
			// Write always sends the monitor first. Mode 2 makes SerialReceive send the selected
			// program once the monitor transfer completes.
			iSendMode = 2;
			loadLdr(file);

		}else if(srcobj == btnBoot){
			if(!serial.isOpen()){
				btnOpen.setSelected(true);
				if(!serial.isOpen()) return;
			}
			
			barProgress.setStringPainted(true);

			//boot selected program
			String s = cmbProg.getSelectedItem().toString();
			s = s.replace(' ', '_');
			
			File file = new File("./ldr/" + s + ".ldr");
			// Boot sends the selected program directly, in one stage that fills the whole bar.
			iSendMode = 1;
			loadLdr(file);
	
		}else if(srcobj == btnConsole){
			pnlMain.setVisible(false);
			pnlConsole.setVisible(true);
			fOpenConsole = true;
		}else if(srcobj == cmbProg){
			setImageDisp(cmbProg.getSelectedItem().toString());
		}else if(srcobj == btnMon){
			if(!serial.isOpen()){
				message("Port cannot open");
				return;
			}
			
			//boot mon.ldr
			File file = new File("./ldr/SUSHIMON_(Utility_Monitor).ldr");
			// iSendMode is not set here, so progress follows whatever mode is current, usually 0
			// once a transfer has finished.
			loadLdr(file);			
			
		}else if(srcobj == btnLoad){
			
			if(!serial.isOpen()){
				message("Not connected.");
				return;
			}
			
			JFileChooser filechooser = new JFileChooser();
			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION){
				File file = filechooser.getSelectedFile();
				// Any chosen file goes through the same autobaud check as Write and Boot.
				loadLdr(file);
			}
			
		}else if(srcobj == btnSend){
			
			if(!serial.isOpen()){
				message("Not connected.");
				return;
			}
			
			JFileChooser filechooser = new JFileChooser();
			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION){
				File file = filechooser.getSelectedFile();
				// Unlike Load LDR, this sends the chosen file without the autobaud exchange.
				serial.sendFile(file, true);
			}
			
		}
		
	}
	
	
	//mouse event (reset progress)
	int iProgress;
	@Override
	public void mouseClicked(MouseEvent e) {
		// Clears the bar text and value after a transfer; the transfer state itself stays as it
		// is.
		barProgress.setString("");
		barProgress.setValue(0);
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}
	
	
}
