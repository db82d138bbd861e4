import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.*;

// Runs the Poker MIDlet in MicroEmulator's headless mode, as org.microemu.app.Headless does,
// and drives its canvas with the canvas's own key handlers and update().
public class PokerTest {
   final Vector urls = new Vector();
   Common emulator;
   Poker poker;
   PokerCanvas canvas;

   final EmulatorContext context = new EmulatorContext() {
      final DisplayComponent displayComponent = new NoUiDisplayComponent();
      // a handset with its soft keys at -21 and -22 that, as MIDP asks, refuses to name a code of no key
      final InputMethod inputMethod = new J2SEInputMethod() {
         public String getKeyName(int keyCode) {
            if (keyCode == -21 || keyCode == -22) {
               // The two soft keys map to "SOFT1" for -21 and "SOFT2" for -22, because -20 - (-21)
               // is 1.
               return "SOFT" + (-20 - keyCode);
            }

            // Any other code has no key on this handset, so the canvas must not rely on a name for
            // it.
            throw new IllegalArgumentException();
         }
      };
      final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
         return this.displayComponent;
      }

      public InputMethod getDeviceInputMethod() {
         return this.inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
         return this.deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
         return this.fontManager;
      }

      public InputStream getResourceAsStream(String name) {
         return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
         // Every request is kept for the tests to check. Returning false tells the MIDlet it need
         // not exit for the request to be served.
         PokerTest.this.urls.addElement(url);
         return false;
      }
   };

   @Before
   public final void startEmulator() {
      System.setProperty("microedition.platform", "MicroEmulator-2.0");
      // A fixed seed makes the deals and the drawn key digits repeat from run to run. It is set
      // before the MIDlet starts so its first draw already uses it.
      PokerCanvas.random = new Random(7);
      this.emulator = new Common(this.context);
      // Record stores live in memory, so a restart within one test still sees what the previous
      // start saved.
      this.emulator.initParams(new Vector(Arrays.asList("--appclassloader", "system", "--rms", "memory", "Poker")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
   }

   // starts the MIDlet as the phone does and waits out the splash
   final void startPoker(String profile) throws Exception {
      // The MIDlet reads the profile when it starts, so the profile has to be set before
      // initMIDlet.
      System.setProperty("microedition.profiles", profile);
      this.emulator.initMIDlet(true);
      this.poker = (Poker)MIDletBridge.getCurrentMIDlet();
      java.lang.reflect.Field field = Poker.class.getDeclaredField("gameCanvas");
      field.setAccessible(true);
      this.canvas = (PokerCanvas)field.get(this.poker);
      // This waits at most 500 × 10 ms = 5 s. Because && binds before ||, a MIDP-2.0 start also
      // waits for the background image, which marks the end of the splash. A MIDP-1.0 start only
      // waits for anything to be shown.
      for (int i = 0; i < 500 && (this.poker.display.getCurrent() == null || this.canvas.background == null && profile.equals("MIDP-2.0")); i++) {
         Thread.sleep(10);
      }
   }

   // the test drives the frames itself
   final void startStopped() throws Exception {
      this.startPoker("MIDP-2.0");
      // With the loop stopped, only the test calls update(), so frame counts are exact.
      this.canvas.stop();
      this.canvas.thread.join(5000);
   }

   final void press(int keyCode) {
      this.canvas.keyPressed(keyCode);
      // Each key edge gets its own frame, as the running loop would give it.
      this.canvas.update();
      this.canvas.keyReleased(keyCode);
      this.canvas.update();
   }

   final void action(int gameAction) {
      this.press(this.canvas.getKeyCode(gameAction));
   }

   final void frames(int count) {
      for (int i = 0; i < count; i++) {
         this.canvas.update();
      }
   }

   final boolean running() {
      // After an exit the bridge no longer holds this MIDlet as the current one.
      return MIDletBridge.getCurrentMIDlet() == this.poker;
   }

   @Test
   public final void startShowsTheMenuAfterTheSplash() throws Exception {
      this.startPoker("MIDP-2.0");
      assertEquals(0, this.canvas.state);
      assertNotNull(this.canvas.background);
      assertSame(this.canvas, this.poker.display.getCurrent());
      assertEquals("ref001", Poker.referrer.toString());
      this.poker.pauseApp();
      this.canvas.thread.join(5000);
      assertFalse(this.canvas.thread.isAlive());
      // a resume starts the loop again
      this.poker.startApp();
      // The join times out while the thread lives, so a live thread afterwards means the loop ran
      // on for the whole second.
      this.canvas.thread.join(1000);
      assertTrue(this.canvas.thread.isAlive());
      this.poker.pauseApp();
      this.canvas.thread.join(5000);
   }

   @Test
   public final void midp1HandsetGetsTheNotCompatibleForm() throws Exception {
      this.startPoker("MIDP-1.0");
      DisplayAccess display = MIDletBridge.getMIDletAccess(this.poker).getDisplayAccess();
      Form form = (Form)this.poker.display.getCurrent();
      assertEquals("Error", form.getTitle());
      display.commandAction(((CommandUI)display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), form);
      assertFalse(this.running());
   }

   @Test
   public final void menuCyclesAndInfoScrollsAndReturns() throws Exception {
      this.startStopped();
      this.action(Canvas.LEFT);
      // LEFT from the first entry wraps round to the last.
      assertEquals(4, this.canvas.menuIndex);
      this.action(Canvas.RIGHT);
      this.action(Canvas.RIGHT);
      this.action(Canvas.FIRE);
      assertEquals(6, this.canvas.state);
      int scrollX = this.canvas.scrollX;
      this.frames(2);
      // Info scrolls 2 pixels a frame: 2 frames move it 4.
      assertEquals(scrollX - 4, this.canvas.scrollX);
      this.action(Canvas.UP);
      assertEquals(0, this.canvas.state);
   }

   @Test
   public final void downloadNoReturnsAndYesHandsOverTheUrl() throws Exception {
      this.startStopped();
      this.action(Canvas.LEFT);
      this.action(Canvas.LEFT);
      this.action(Canvas.FIRE);
      assertEquals(10, this.canvas.state);
      // DOWN selects No. Afterwards two FIREs open download again and take its default, Yes.
      this.action(Canvas.DOWN);
      this.action(Canvas.FIRE);
      assertEquals(0, this.canvas.state);
      assertTrue(this.urls.isEmpty());
      this.action(Canvas.FIRE);
      this.action(Canvas.FIRE);
      assertEquals("http://www.games.example/wap.php?id=APP_ID&ref=ref001&rc=0", this.urls.elementAt(0));
      assertFalse(this.running());
   }

   @Test
   public final void newGameWhileUnregisteredOpensRegistrationAndStepOneHandsOverTheSiteUrl() throws Exception {
      this.startStopped();
      this.action(Canvas.FIRE);
      assertEquals(9, this.canvas.state);
      // '#' is Back
      this.press(35);
      assertEquals(0, this.canvas.state);
      this.action(Canvas.RIGHT);
      this.action(Canvas.RIGHT);
      this.action(Canvas.FIRE);
      this.action(Canvas.DOWN);
      assertEquals(0, this.canvas.regMenuIndex);
      this.action(Canvas.FIRE);
      assertEquals(1, Poker.regStep);
      String url = (String)this.urls.elementAt(0);
      // The prefix is 54 characters plus the device id, so 69 holds for a 15-character id. The try
      // value then takes characters 69 to 76, with key2, key3 and key1 at 70, 73 and 75.
      assertEquals("http://www.games.example/wap/rjav/stepj.php?imei=" + Poker.deviceId + "&try=", url.substring(0, 69));
      assertEquals("" + Poker.key2 + Poker.key3 + Poker.key1, "" + url.charAt(70) + url.charAt(73) + url.charAt(75));
      assertEquals("&id=APP_ID&ref=ref001&rc=0", url.substring(77));
      assertFalse(this.running());
   }

   @Test
   public final void aStartedRegistrationComesBackAfterARestart() throws Exception {
      this.startStopped();
      this.action(Canvas.FIRE);
      this.action(Canvas.FIRE);
      String saved = Poker.deviceId + Poker.key1 + Poker.key2 + Poker.key3;
      this.startStopped();
      assertEquals(saved, Poker.deviceId + Poker.key1 + Poker.key2 + Poker.key3);
      assertEquals(1, Poker.regStep);
      assertEquals(9, this.canvas.state);
      // The restart resumes at step two of the registration menu.
      assertEquals(1, this.canvas.regMenuIndex);
      this.action(Canvas.FIRE);
      // the number key 4
      this.press(52);
      this.action(Canvas.RIGHT);
      this.action(Canvas.RIGHT);
      this.action(Canvas.FIRE);
      this.startStopped();
      assertEquals(4, Poker.code1);
      assertEquals(9, this.canvas.state);
   }

   @Test
   public final void aWrongCodeIsUnregisteredAndFireThereDrawsNewKeyDigits() throws Exception {
      this.startStopped();
      this.action(Canvas.FIRE);
      this.action(Canvas.FIRE);
      this.startStopped();
      this.action(Canvas.FIRE);
      assertEquals(12, this.canvas.state);
      this.press(49);
      this.press(50);
      this.press(51);
      this.action(Canvas.LEFT);
      this.action(Canvas.UP);
      // The number keys fill the three digits, and LEFT then UP change one of them so the code
      // reads 122.
      assertEquals("122", "" + Poker.code1 + Poker.code2 + Poker.code3);
      this.action(Canvas.RIGHT);
      this.action(Canvas.FIRE);
      assertEquals(11, this.canvas.state);
      assertEquals(0, this.canvas.registered);
      String keys = "" + Poker.key1 + Poker.key2 + Poker.key3;
      // FIRE on the failure screen starts registration over: it sets the step and codes back and
      // draws new key digits.
      this.action(Canvas.FIRE);
      assertEquals(0, this.canvas.state);
      assertEquals(0, Poker.regStep);
      assertEquals("000", "" + Poker.code1 + Poker.code2 + Poker.code3);
      assertFalse(keys.equals("" + Poker.key1 + Poker.key2 + Poker.key3));
   }

   @Test
   public final void playBehindTheLicenceCheck() throws Exception {
      this.startStopped();
      // Marking the game registered skips the licence check.
      this.canvas.registered = 1;
      this.action(Canvas.FIRE);
      assertEquals(1, this.canvas.state);
      this.action(Canvas.UP);
      this.action(Canvas.FIRE);
      assertEquals(15, this.canvas.money);
      this.press(35);
      assertEquals(0, this.canvas.state);
      this.action(Canvas.FIRE);
      this.action(Canvas.DOWN);
      // The stake choice is kept between visits, so each DOWN lowers the starting money one step:
      // 15, 10, 5.
      this.action(Canvas.FIRE);
      assertEquals(10, this.canvas.money);
      this.press(35);
      this.action(Canvas.FIRE);
      this.action(Canvas.DOWN);
      this.action(Canvas.FIRE);
      assertEquals(5, this.canvas.money);
      // the first bet is $2, the next ones as much as the money allows, until Game Over
      this.action(Canvas.RIGHT);
      // The cap of 20 rounds ends the loop even if Game Over never comes.
      for (int round = 0; this.canvas.state == 2 && round < 20; round++) {
         // This is the money once the bet is taken, before any payout.
         int money = this.canvas.money - this.canvas.betAmounts[this.canvas.betIndex];
         assertTrue(money >= 0);
         this.action(Canvas.FIRE);
         // These are enough frames for the deal to finish in phase 13.
         this.frames(31 + 61);
         assertEquals(13, this.canvas.phase);
         int[] dealt = this.cards();
         this.action(Canvas.FIRE);
         this.action(Canvas.RIGHT);
         this.action(Canvas.RIGHT);
         this.action(Canvas.FIRE);
         this.action(Canvas.DOWN);
         this.action(Canvas.FIRE);
         int[] drawn = this.cards();
         for (int i = 0; i < 5; i++) {
            // These keys replace only cards 0 and 2 and hold the other three.
            assertEquals(i == 0 || i == 2, drawn[i] != dealt[i]);
         }

         this.frames(61 + 1);
         // The payout is added on top of the money already reduced by the bet.
         assertEquals(money + this.canvas.bet * this.canvas.payouts[this.canvas.handRank], this.canvas.money);
         this.frames(71);
         this.action(Canvas.RIGHT);
         this.action(Canvas.RIGHT);
         this.action(Canvas.RIGHT);
      }

      assertEquals(4, this.canvas.state);
      this.action(Canvas.FIRE);
      assertEquals(0, this.canvas.state);
   }

   // the hand as card numbers, checked to be five different cards
   final int[] cards() {
      int[] cards = new int[5];
      for (int i = 0; i < 5; i++) {
         // Cards are numbered suit × 13 + rank, so suit 2 with rank 5 is card 31.
         cards[i] = this.canvas.handSuits[i] * 13 + this.canvas.handRanks[i];
         for (int j = 0; j < i; j++) {
            assertTrue(cards[i] != cards[j]);
         }
      }

      return cards;
   }

   @Test
   public final void exitSavesAndQuits() throws Exception {
      this.startStopped();
      String deviceId = Poker.deviceId;
      this.action(Canvas.LEFT);
      this.action(Canvas.FIRE);
      assertFalse(this.running());
      this.startStopped();
      assertEquals(deviceId, Poker.deviceId);
      this.press(-21);
      assertFalse(this.running());
   }

   @Test
   public final void handsAreRatedAndPaid() throws Exception {
      this.startStopped();
      int[] mixed = new int[]{0, 1, 2, 3, 0};
      int[] same = new int[]{2, 2, 2, 2, 2};
      this.rate(0, new int[]{0, 0, 3, 5, 7}, mixed);
      this.rate(1, new int[]{9, 3, 9, 5, 7}, mixed);
      this.rate(2, new int[]{9, 9, 3, 3, 7}, mixed);
      this.rate(3, new int[]{4, 0, 4, 7, 4}, mixed);
      this.rate(4, new int[]{7, 3, 5, 4, 6}, mixed);
      // The straight is found with the ranks unsorted, both low (3 to 7) and high (8 to 12). In
      // one suit the high one rates 9, above the straight flush.
      this.rate(4, new int[]{12, 8, 10, 9, 11}, mixed);
      this.rate(5, new int[]{0, 3, 5, 7, 9}, same);
      this.rate(6, new int[]{4, 4, 4, 2, 2}, mixed);
      this.rate(7, new int[]{6, 6, 6, 6, 2}, mixed);
      this.rate(8, new int[]{7, 3, 5, 4, 6}, same);
      this.rate(9, new int[]{12, 8, 10, 9, 11}, same);
   }

   final void rate(int expected, int[] ranks, int[] suits) {
      this.canvas.handRanks = ranks;
      this.canvas.handSuits = suits;
      this.canvas.bet = 2;
      // Starting from 1 keeps the payout visible: the money ends at 1 + 2 × payout.
      this.canvas.money = 1;
      this.canvas.evaluateHand();
      assertEquals(expected, this.canvas.handRank);
      assertEquals(1 + 2 * this.canvas.payouts[expected], this.canvas.money);
   }
}
