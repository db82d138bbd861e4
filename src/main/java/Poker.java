import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Poker extends MIDlet implements CommandListener {
	private final PokerCanvas gameCanvas;
	Display display;
	String storeName = "Poker";
	static RecordStore recordStore;
	static int regStep = 0;
	static int code1 = 0;
	static int code2 = 0;
	static int code3= 0;
	static int key1=0;
	static int key2=0;
	static int key3 = 0;
	static int regCount = 0;
	static String deviceId;
	static StringBuffer referrer;
	
	String errorTitle = "Error";
	String exitLabel = "Exit";
	
	private Command exitCommand;
	private Form notCompatibleForm;
	
	public Poker() {
		display = Display.getDisplay(this);
		gameCanvas = new PokerCanvas(display,this);
	}
				
	public final void startApp() {
		Displayable currentDisplay;
		currentDisplay = Display.getDisplay(this).getCurrent();
		// A null current screen means the first start. A resume after pauseApp keeps whatever
		// screen was showing.
		if (currentDisplay == null) {
			// MIDP 1.0 devices get only an error form, and its Exit command ends the app.
			if(System.getProperty("microedition.profiles").equals("MIDP-1.0")){
					exitCommand = new Command(exitLabel, Command.EXIT, 0);
					notCompatibleForm = new Form(errorTitle);
					notCompatibleForm.append("Your phone is not compatible!");
					notCompatibleForm.addCommand(exitCommand);
					notCompatibleForm.setCommandListener(this);
					Display.getDisplay(this).setCurrent(notCompatibleForm);
			}else{
				try{
					InputStream in = getClass().getResourceAsStream("/r.txt");
					byte[] buf = new byte[1];
					referrer = new StringBuffer();
					// Each byte is decoded as its own string, so the resource is read as
					// single-byte text.
					while (in.read(buf) != -1)
						referrer.append(new String(buf));
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				};
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameCanvas.start();
				gameCanvas.setFullScreenMode(true);
			}
		} else {
			// The canvas is stopped in pauseApp, so it is restarted only when it was the screen
			// being shown.
			if (currentDisplay == gameCanvas) {
				gameCanvas.start();
			}
			Display.getDisplay(this).setCurrent(currentDisplay);
		}
	}
	
	public final void commandAction(Command command, Displayable displayable){
		if(command == exitCommand)
			exitApp();
	}
	
	public final void pauseApp() {
		gameCanvas.stop();
	}
	
	public final void destroyApp(boolean unconditional) {
		gameCanvas.stop();
	}
	
	final void exitApp() {
		gameCanvas.stop();	
		notifyDestroyed();
	}
	
	// Record 1 holds the device id, records 2..9 hold one byte per registration value.
	final void loadState(){
		// deviceId must be set before this call, since its bytes are taken unconditionally. If the
		// store cannot be opened, the values fall back to 0 and deviceId is kept.
		byte[] player1 = new byte[10];
		byte[] b1 = new byte[1];
		byte[] b2 = new byte[1];
		byte[] b3 = new byte[1];
		byte[] b4 = new byte[1];
		byte[] b5 = new byte[1];
		byte[] b6 = new byte[1];
		byte[] b7 = new byte[1];
		byte[] b8 = new byte[1];

		player1 = deviceId.getBytes();
		try{
            recordStore = RecordStore.openRecordStore(storeName, true);
            // An empty store is not written here. It keeps the current in-memory values until
            // saveState runs.
            if(recordStore.getNumRecords() > 0){
            	player1 = recordStore.getRecord(1);
            	b1 = recordStore.getRecord(2);
            	b2 = recordStore.getRecord(3);
            	b3 = recordStore.getRecord(4);
            	b4 = recordStore.getRecord(5);
            	b5 = recordStore.getRecord(6);
            	b6 = recordStore.getRecord(7);
            	b7 = recordStore.getRecord(8);
            	b8 = recordStore.getRecord(9);
            }
            else{
				player1 = deviceId.getBytes();
				
				b1[0] = (byte)(regStep >> 0);
				b2[0] = (byte)(code1 >> 0);
				b3[0] = (byte)(code2 >> 0);
				b4[0] = (byte)(code3 >> 0);
				b5[0] = (byte)(key1 >> 0);
				b6[0] = (byte)(key2 >> 0);
				b7[0] = (byte)(key3 >> 0);
				b8[0] = (byte)(regCount >> 0);
            }
            recordStore.closeRecordStore();
        }catch(RecordStoreException e){};
	
		deviceId = new String(player1, 0, player1.length);
		// Bytes are signed, so a value stored above 127 reads back negative. For example, 200 is
		// saved and loaded as -56.
		regStep = b1[0];
		code1 = b2[0];
		code2 = b3[0];
		code3 = b4[0];
		key1 = b5[0];
		key2 = b6[0];
		key3 = b7[0];
		regCount = b8[0];
	}

	final void saveState(){
		byte[] player1 = new byte[10];
		byte[] b1 = new byte[1];
		byte[] b2 = new byte[1];
		byte[] b3 = new byte[1];
		byte[] b4 = new byte[1];
		byte[] b5 = new byte[1];
		byte[] b6 = new byte[1];
		byte[] b7 = new byte[1];
		byte[] b8 = new byte[1];

		player1 = deviceId.getBytes();
		
		b1[0] = (byte)(regStep >> 0);
		b2[0] = (byte)(code1 >> 0);
		b3[0] = (byte)(code2 >> 0);
		b4[0] = (byte)(code3 >> 0);
		b5[0] = (byte)(key1 >> 0);
		b6[0] = (byte)(key2 >> 0);
		b7[0] = (byte)(key3 >> 0);
		b8[0] = (byte)(regCount >> 0);

		try{
            // Opening with create set to false fails unless loadState has already created the
            // store. The exception is swallowed, so nothing is saved.
            recordStore = RecordStore.openRecordStore(storeName, false);
            if(recordStore.getNumRecords() == 0){
            	recordStore.addRecord(player1, 0, player1.length);
            	recordStore.addRecord(b1,0,b1.length);
            	recordStore.addRecord(b2,0,b2.length);
            	recordStore.addRecord(b3,0,b3.length);
            	recordStore.addRecord(b4,0,b4.length);
            	recordStore.addRecord(b5,0,b5.length);
            	recordStore.addRecord(b6,0,b6.length);
            	recordStore.addRecord(b7,0,b7.length);
            	recordStore.addRecord(b8,0,b8.length);
            }
            else{
            	// Record ids are never reused within a store, so the store is deleted and
            	// recreated to put the values back at ids 1 to 9.
            	recordStore.closeRecordStore();
            	RecordStore.deleteRecordStore(storeName);
            	recordStore = RecordStore.openRecordStore(storeName, true);
                recordStore.addRecord(player1, 0, player1.length);
                recordStore.addRecord(b1,0,b1.length);
            	recordStore.addRecord(b2,0,b2.length);
            	recordStore.addRecord(b3,0,b3.length);
            	recordStore.addRecord(b4,0,b4.length);
            	recordStore.addRecord(b5,0,b5.length);
            	recordStore.addRecord(b6,0,b6.length);
            	recordStore.addRecord(b7,0,b7.length);
            	recordStore.addRecord(b8,0,b8.length);
            }
            recordStore.closeRecordStore();
        }catch(RecordStoreException e){}
	}
}
