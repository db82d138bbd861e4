/*
 * Runs a five-card draw poker game on a MIDP canvas, together with a title menu, level choice,
 * scrolling help text, a download prompt and a registration-code screen. run() drives a
 * fixed-delay loop in which update() picks one draw method by state. That method paints into an
 * offscreen image, reads the shared key/keyDown pair set by the key callbacks, and changes state.
 * repaint then copies the image to the screen. Within the table state, the phase field steps
 * through betting, dealing, choosing discards, drawing replacements, evaluating and showing the
 * result. Registration digits, the device id and counters live in static fields of Poker and are
 * stored through its saveState and loadState.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run() can serve as the game thread started by start(). All drawing goes to the
 * buffer through gfx, and paint only blits that image.
 */
final class PokerCanvas extends Canvas implements Runnable {
   Display display;
   int screenWidth;
   int screenHeight;
   int cardsX;
   Font smallFont;
   Font largeFont;
   Image buffer;
   Graphics gfx;
   /**
    * Shared by every instance. It feeds card picks, the random id digits and the registration key
    * digits.
    */
   static Random random = new Random();
   boolean stopped;
   Thread thread;
   int centerX;
   int centerY;
   Image background;
   Image sourceImage;
   Image cursorImage;
   Image okImage;
   Image cardBackImage;
   Image[] cardImages;
   Image[] chipImages;
   /**
    * Set by the constructor and used for persistence, exiting and platformRequest from any screen.
    */
   static Poker midlet;
   /**
    * Fifteen characters long, so setCharAt can address positions 0 to 14 without growing the
    * buffer. The constructor overwrites every position before the text is copied into
    * Poker.deviceId.
    */
   static StringBuffer idBuffer = new StringBuffer("000000000000000");
   int scrollX;
   int okX;
   int okY;
   int backgroundX;
   int backgroundY;
   int bottomY;
   int frameDelay;
   int blinkCounter;
   /**
    * Selects which screen update() draws; the comment above update() lists the values. Draw
    * methods change it in response to keys or timers.
    */
   int state;
   /**
    * Frame counter for the timed screens, which advance after 300 frames. It is reset whenever
    * they leave.
    */
   int stateTimer;
   int menuIndex;
   int level;
   String siteText = "www.games.example";
   String newGameText = "New Game";
   String selectLevelText = "Select Level";
   String infoText = "Info";
   String congratulationsText = "Congratulations";
   String gameOverText = "Game Over";
   String wellDoneText = "Well Done";
   String easyText = "Easy";
   String mediumText = "Medium";
   String hardText = "Hard";
   String exitText = "Exit";
   String infoMessage = "This is the classic poker card game. Use the arrow keys to move the cursor and the fire key to select the card.";
   String downloadText = "Download";
   /**
    * Last input, written by the key callbacks on the event thread and read by the game thread. It
    * holds a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), 40000 plus a digit on the
    * code-entry screen, -7 for back or -6 for exit. Handlers set it to 0 once they consume it, so
    * one press acts only once.
    */
   int key = 0;
   /**
    * True after a press and cleared on release. Most handlers require it, but some checks read key
    * alone, so a released key still counts there until consumed.
    */
   boolean keyDown = false;
   int round;
   Image clubsImage;
   Image diamondsImage;
   Image heartsImage;
   Image spadesImage;
   String betPrompt = "Place your bet";
   /**
    * Sub-state of the table screen (state 2); the comment above drawTable lists the values.
    */
   int phase;
   final String[] rankNames = new String[]{
      "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"
   };
   int money;
   int bet;
   int cardsY;
   /**
    * The five cards in the player's hand, as parallel arrays. Suits are 0 to 3 and ranks are 0 to
    * 12, an index into rankNames, so 9 is J and 12 is A.
    */
   int[] handSuits;
   int[] handRanks;
   int[] deckSuits;
   int[] deckRanks;
   /**
    * A queue of the ten distinct cards picked by shuffle. dealCards and replaceDiscarded take from
    * index 0 and shift the rest down.
    */
   int[] drawSuits;
   int[] drawRanks;
   /**
    * Per slot, whether the card is drawn at all and whether it is marked for replacement. A marked
    * card is drawn face down.
    */
   boolean[] cardVisible;
   boolean[] cardDiscarded;
   int cursor;
   int betIndex;
   int pickIndex;
   Image suitImage;
   /**
    * Scratch position and card size. drawTable advances cardX across the five slots, and
    * initScreen sets the size by screen width.
    */
   int cardX = 0;
   int cardY = 0;
   int cardWidth = 0;
   int cardHeight = 0;
   /**
    * Indexed by handRank from 0 to 9, the same index used for payouts.
    */
   String[] handNames = new String[]{"You lose", "High Pair!", "Two Pair!", "Three of a Kind", "Straight!", "Flush!", "Full House!", "Poker!", "Straight Flush!", "Royal Flush!"};
   /**
    * Multiplier on the bet, which was already deducted when dealing. Rank 0 returns nothing, and a
    * high pair returns 2 × bet, a net gain of one bet.
    */
   int[] payouts = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10};
   /**
    * Chip values, selected by betIndex from 0 to 3.
    */
   int[] betAmounts = new int[]{1, 2, 5, 10};
   int handRank = 0;
   int messageTimer = 0;
   int dealTimer = 0;
   int downloadChoice = 0;
   /**
    * Colors are 0xRRGGBB integers; for example 16777215 is white and 16711680 is pure red.
    */
   int titleColor = 16777215;
   int selectedColor = 16711680;
   int unselectedColor = 16776960;
   int textColor = 16777167;
   int warningColor = 16764672;
   int lineColor = 16777215;
   int okColor = 13631487;
   String markerText = ">";
   String noText = "No";
   String yesText = "Yes";
   String connectLine1 = "Do you want to connect to";
   String connectLine2 = "games.example wap site";
   String connectLine3 = "to download other cool";
   String connectLine4 = "mobile contents?";
   String regInfoLine1 = "To get a FREE RegCode";
   String regInfoLine2 = "and to play with this";
   String regInfoLine3 = "game please visit our";
   String regInfoLine4 = "mobile site.";
   String step1Text = "STEP 1: Visit our site";
   String step2Text = "STEP 2: Insert RegCode";
   String regStatusText = "Registration Status:";
   String registeredText = "Registered";
   String unregisteredText = "Unregistered";
   String registerAgainText = "Please register again!";
   String insertCodeText = "Insert your RegCode:";
   String backText = "Back";
   String okText = "OK";
   String registrationText = "Registration";
   /**
    * 1 when the entered code digits match the values checkRegistered derives, otherwise 0. While
    * it is 0, exits save state first and New Game leads to registration.
    */
   int registered = 0;
   int codeCursor = 0;
   int regMenuIndex = 0;
   int blinkTick = 0;
   /**
    * Raw key codes of the soft keys, found by determineSoftKeys. keyPressed turns them into -6
    * (exit) and -7 (back).
    */
   int leftSoftKey;
   int rightSoftKey;

   /**
    * Static registration fields are zeroed before loadState runs, so only values it restores
    * survive. Key digits are then created only if all three are still zero afterwards.
    */
   public PokerCanvas(Display display, Poker midlet) {
      this.display = display;
      PokerCanvas.midlet = midlet;
      Poker.regStep = 0;
      Poker.code1 = 0;
      Poker.code2 = 0;
      Poker.code3 = 0;
      Poker.key1 = 0;
      Poker.key2 = 0;
      Poker.key3 = 0;
      // The id is "35" followed by 13 random digits; randomInt(10) + 48 gives a character from '0'
      // to '9'.
      idBuffer.setCharAt(0, '3');
      idBuffer.setCharAt(1, '5');

      for (int i = 2; i < 15; i++) {
         idBuffer.setCharAt(i, (char)(this.randomInt(10) + 48));
      }

      Poker.deviceId = idBuffer.toString();
      // Called after deviceId is built, so whatever loadState restores is applied on top of the
      // fresh id.
      midlet.loadState();
      // Each key digit is a random digit plus one id digit, modulo 10. For example, random 7 and
      // id digit '5' give (7 + 5) % 10 = 2.
      if (Poker.key1 == 0 && Poker.key2 == 0 && Poker.key3 == 0) {
         Poker.key1 = (this.randomInt(10) + (Poker.deviceId.charAt(14) - 48)) % 10;
         Poker.key2 = (this.randomInt(10) + (Poker.deviceId.charAt(12) - 48)) % 10;
         Poker.key3 = (this.randomInt(10) + (Poker.deviceId.charAt(13) - 48)) % 10;
      }

      // Uses the restored code digits to set registered before the first frame.
      this.checkRegistered();
      this.regMenuIndex = Poker.regStep;

      try {
         this.sourceImage = Image.createImage("/t");
      } catch (Exception e) {
      }

      try {
         this.okImage = Image.createImage("/o");
      } catch (Exception e) {
      }

      try {
         this.cursorImage = Image.createImage("/a");
      } catch (Exception e) {
      }

      this.handSuits = new int[5];
      this.handRanks = new int[5];
      this.deckSuits = new int[52];
      this.deckRanks = new int[52];
      this.drawSuits = new int[10];
      this.drawRanks = new int[10];
      this.cardVisible = new boolean[5];
      this.cardDiscarded = new boolean[5];
      // Both fonts are bold system fonts. The small one is used for menus and text, the large one
      // for headings, money and the info scroller.
      this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      this.frameDelay = 20;
      this.blinkCounter = 0;
      this.stateTimer = 0;
      // A saved registration step larger than zero opens the registration screen on that step
      // instead of the title menu.
      if (Poker.regStep == 0) {
         this.state = 0;
      } else {
         this.regMenuIndex = Poker.regStep;
         this.state = 9;
      }

      this.menuIndex = 0;
      this.level = 2;
      // Soft-key codes must be known before any key arrives, because keyPressed compares against
      // them.
      this.determineSoftKeys();
      // Builds a buffer at the current size. run() calls this again once the canvas is shown,
      // because the size reported before that may differ.
      this.initScreen();
      this.stopped = false;
   }

   /**
    * Creates the offscreen buffer and gfx, caches centers, and loads the card art that fits the
    * screen width. It then places the five card slots and the OK button. okImage must already be
    * loaded by the constructor, because its size places the button.
    */
   final void initScreen() {
      this.buffer = null;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.buffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.gfx = this.buffer.getGraphics();
      this.centerX = this.screenWidth >> 1;
      this.centerY = this.screenHeight >> 1;
      this.backgroundX = 0;
      this.backgroundY = 0;
      this.bottomY = this.screenHeight;
      this.scrollX = this.screenWidth;
      // Screens wider than 142 pixels use 35×47 bitmaps for cards and chips. Narrower ones draw
      // 20×32 rectangles with a suit icon and a rank letter.
      if (this.screenWidth > 142) {
         // wide screens draw cards and chips from bitmaps
         this.cardImages = new Image[52];

         for (int i = 0; i < 52; i++) {
            try {
               // Card bitmaps are numbered suit * 13 + rank, the same index drawTable uses to find
               // a hand card's image.
               this.cardImages[i] = Image.createImage("/c" + i);
            } catch (Exception e) {
            }
         }

         this.chipImages = new Image[4];

         for (int i = 0; i < 4; i++) {
            try {
               this.chipImages[i] = Image.createImage("/m" + (i + 1));
            } catch (Exception e) {
            }
         }

         try {
            this.cardBackImage = Image.createImage("/cb");
         } catch (Exception e) {
         }

         this.cardWidth = 35;
         this.cardHeight = 47;
      } else {
         try {
            this.clubsImage = Image.createImage("/c");
            this.diamondsImage = Image.createImage("/d");
            this.heartsImage = Image.createImage("/h");
            this.spadesImage = Image.createImage("/s");
         } catch (Exception e) {
         }

         this.cardWidth = 20;
         this.cardHeight = 32;
      }

      // Starts the row half a card's width plus two cards left of center, so five adjacent cards
      // are centered. For example, width 176 gives centerX 88, and with cardWidth 35 the result is
      // 88 − (70 + 17) = 1, so the cards span 1 to 176.
      this.cardsX = this.centerX - ((this.cardWidth << 1) + (this.cardWidth >> 1));
      this.cardsY = this.centerY - (this.cardHeight >> 1);
      this.okX = this.centerX - (this.okImage.getWidth() >> 1);
      // Places the OK button below the cards, leaving room for the cursor drawn under the cards
      // and a 12-pixel gap.
      this.okY = this.centerY + (this.cardHeight >> 1) + this.okImage.getHeight() + 12;
   }

   /**
    * Only copies the finished frame; anchor 20 is TOP|LEFT. Nothing is drawn before initScreen has
    * built the buffer.
    */
   protected final void paint(Graphics graphics) {
      if (this.buffer != null) {
         graphics.drawImage(this.buffer, 0, 0, 20);
      }
   }

   final void stop() {
      this.stopped = true;
   }

   /**
    * Shows this canvas and starts the loop thread. A new Thread is created only when none exists
    * or the old one has finished, so calling start twice does not launch a second loop. Exceptions
    * are swallowed.
    */
   final void start() {
      try {
         this.display.setCurrent(this);
         this.stopped = false;
         if (this.thread == null || !this.thread.isAlive()) {
            this.thread = new Thread(this);
         }

         if (!this.thread.isAlive()) {
            this.thread.start();
         }
      } catch (Exception e) {
      }
   }

   // states: 0 menu, 1 level select, 2 table, 4 game over, 6 info, 7 well done,
   // 8 congratulations, 9 registration, 10 download, 11 registration status, 12 code entry
   final void update() {
      // -6 comes only from the left soft key in keyPressed, so that key exits from any screen.
      // State is saved first only while unregistered.
      if (this.keyDown && this.key == -6) {
         if (this.registered == 0) {
            midlet.saveState();
         }

         midlet.exitApp();
      }

      // Exactly one screen method runs per frame, and it both draws the frame and handles input. A
      // state value with no branch leaves the previous frame on screen.
      if (this.state == 0) {
         this.drawMenu();
      } else if (this.state == 1) {
         this.drawLevelSelect();
      } else if (this.state == 6) {
         this.drawInfo();
      } else if (this.state == 2) {
         this.drawTable();
      } else if (this.state == 10) {
         this.drawDownload();
      } else if (this.state == 9) {
         this.drawRegistration();
      } else if (this.state == 11) {
         this.drawRegStatus();
      } else if (this.state == 12) {
         this.drawCodeEntry();
      } else if (this.state == 8) {
         this.drawCongratulations();
      } else if (this.state == 4) {
         this.drawGameOver();
      } else if (this.state == 7) {
         this.drawWellDone();
      }
   }

   final void drawGameOver() {
      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawOutlinedString(this.gameOverText, this.largeFont, 0, 16777215, this.centerX, this.centerY, 17);
      // stateTimer++ compares before incrementing, so without FIRE the screen leaves on the 301st
      // frame. At a 20 ms frame delay that is a little over six seconds.
      if (this.keyDown && this.key == FIRE || this.stateTimer++ == 300) {
         this.stateTimer = 0;
         this.key = 0;
         this.state = 0;

         try {
            this.sourceImage = Image.createImage("/t");
         } catch (Exception e) {
         }

         // The menu background is scaled again from the title image each time the menu is
         // re-entered, since the table replaced it. Mode 1 selects box averaging.
         this.background = this.scaleImage(this.sourceImage, this.screenWidth, this.screenHeight, 1);
      }
   }

   final void drawCongratulations() {
      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.gfx.drawImage(this.background, (this.screenWidth >> 1) - (this.background.getWidth() >> 1), (this.screenHeight >> 1) - (this.background.getHeight() >> 1), 20);
      this.drawOutlinedString(this.congratulationsText, this.largeFont, 0, 16711680, this.centerX, 0, 17);
      if (this.keyDown && this.key == FIRE || this.stateTimer++ == 300) {
         this.stateTimer = 0;
         this.key = 0;
         // After five rounds, advance to the Well Done screen; otherwise a new betting round
         // starts on the table.
         this.round++;
         if (this.round == 5) {
            this.state = 7;
         } else {
            this.startRound();
         }
      }
   }

   final void drawWellDone() {
      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.gfx.drawImage(this.background, (this.screenWidth >> 1) - (this.background.getWidth() >> 1), (this.screenHeight >> 1) - (this.background.getHeight() >> 1), 20);
      this.drawOutlinedString(this.wellDoneText, this.largeFont, 0, 16777215, this.centerX, 0, 17);
      if (this.keyDown && this.key == FIRE || this.stateTimer++ == 300) {
         this.stateTimer = 0;
         this.key = 0;
         this.state = 0;

         try {
            this.sourceImage = Image.createImage("/t");
         } catch (Exception e) {
         }

         this.background = this.scaleImage(this.sourceImage, this.screenWidth, this.screenHeight, 1);
      }
   }

   final void drawMenu() {
      // Reset on every menu frame, so each new game starts counting rounds from 1.
      this.round = 1;
      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.gfx.drawImage(this.background, this.backgroundX, this.backgroundY, 20);
      if (this.menuIndex == 0) {
         this.drawOutlinedString("<< " + this.newGameText + " >>", this.smallFont, 0, 65535, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
      } else if (this.menuIndex == 1) {
         this.drawOutlinedString("<< " + this.infoText + " >>", this.smallFont, 0, 65535, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
      } else if (this.menuIndex == 2) {
         this.drawOutlinedString("<< " + this.registrationText + " >>", this.smallFont, 0, 65535, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
      } else if (this.menuIndex == 3) {
         this.drawOutlinedString("<< " + this.downloadText + " >>", this.smallFont, 0, 65535, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
      } else if (this.menuIndex == 4) {
         this.drawOutlinedString("<< " + this.exitText + " >>", this.smallFont, 0, 65535, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
      }

      if (this.keyDown) {
         if (this.key == LEFT) {
            this.key = 0;
            // Adding 5 before the modulo keeps the index non-negative, so LEFT from 0 wraps to 4
            // and RIGHT from 4 wraps to 0.
            this.menuIndex = (this.menuIndex - 1 + 5) % 5;
         } else if (this.key == RIGHT) {
            this.key = 0;
            this.menuIndex = (this.menuIndex + 1) % 5;
         } else if (this.key == FIRE && this.menuIndex == 0) {
            this.key = 0;
            // New Game goes to registration instead of level selection while the code check fails.
            if (this.registered == 0) {
               this.state = 9;
            } else {
               this.state = 1;
            }
         } else if (this.key == FIRE && this.menuIndex == 1) {
            this.key = 0;
            this.state = 6;
         } else if (this.key == FIRE && this.menuIndex == 2) {
            this.key = 0;
            this.state = 9;
         } else if (this.key == FIRE && this.menuIndex == 3) {
            this.key = 0;
            this.state = 10;
         } else if (this.key == FIRE && this.menuIndex == 4) {
            this.key = 0;
            if (this.registered == 0) {
               midlet.saveState();
            }

            midlet.exitApp();
         }
      }
   }

   final void drawLevelSelect() {
      // Height reserved for four small-font rows, used to center the list vertically.
      int listHeight = (this.smallFont.getHeight() + 2) * 4;
      int listY = this.centerY - (listHeight >> 1);
      this.gfx.setColor(20224);
      this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawOutlinedString(this.selectLevelText, this.smallFont, 0, 16776960, this.centerX, listY - this.smallFont.getHeight() - 8, 17);
      this.gfx.setColor(16777215);
      // the selected level blinks
      if (this.level == 1) {
         // Only the selected level advances blinkCounter. The item is hidden while the counter is
         // 0 to 5 and shown while it is 6 to 9, and the modulo below restarts the cycle: six
         // frames off, four on.
         if (this.blinkCounter++ > 5) {
            this.drawOutlinedString(this.easyText, this.smallFont, 0, 16777215, this.centerX, listY + 2, 17);
         }
      } else {
         this.drawOutlinedString(this.easyText, this.smallFont, 0, 16777215, this.centerX, listY + 2, 17);
      }

      if (this.level == 2) {
         if (this.blinkCounter++ > 5) {
            this.drawOutlinedString(this.mediumText, this.smallFont, 0, 16777215, this.centerX, listY + this.smallFont.getHeight() + 2, 17);
         }
      } else {
         this.drawOutlinedString(this.mediumText, this.smallFont, 0, 16777215, this.centerX, listY + this.smallFont.getHeight() + 2, 17);
      }

      if (this.level == 3) {
         if (this.blinkCounter++ > 5) {
            this.drawOutlinedString(this.hardText, this.smallFont, 0, 16777215, this.centerX, listY + (this.smallFont.getHeight() + 2) * 2, 17);
         }
      } else {
         this.drawOutlinedString(this.hardText, this.smallFont, 0, 16777215, this.centerX, listY + (this.smallFont.getHeight() + 2) * 2, 17);
      }

      this.blinkCounter %= 10;
      if (this.keyDown) {
         if (this.key == UP && this.level > 1) {
            this.key = 0;
            this.level--;
         } else if (this.key == DOWN && this.level < 3) {
            this.key = 0;
            this.level++;
         } else if (this.key == FIRE && this.level == 1) {
            this.key = 0;
            // Starting money depends on the level: 15 for easy, 10 for medium and 5 for hard.
            this.money = 15;
            this.startRound();
         } else if (this.key == FIRE && this.level == 2) {
            this.key = 0;
            this.money = 10;
            this.startRound();
         } else if (this.key == FIRE && this.level == 3) {
            this.key = 0;
            this.money = 5;
            this.startRound();
         } else if (this.key == -7) {
            this.key = 0;
            this.state = 0;

            try {
               this.sourceImage = Image.createImage("/t");
            } catch (Exception e) {
            }

            this.background = this.scaleImage(this.sourceImage, this.screenWidth, this.screenHeight, 1);
         }
      }
   }

   /**
    * Switches to the table, loads its background and resets the bet selection. Any state that
    * deals a new round goes through here.
    */
   final void startRound() {
      this.state = 2;
      this.phase = 12;

      try {
         this.sourceImage = Image.createImage("/b");
      } catch (Exception e) {
      }

      this.background = this.scaleImage(this.sourceImage, this.screenWidth, this.screenHeight, 1);
      this.resetBetting();
   }

   final void drawInfo() {
      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.gfx.drawImage(this.background, this.backgroundX, this.backgroundY, 20);
      this.gfx.setColor(16777215);
      // Two stacked rectangles, white and then blue one pixel inside, form a bordered box behind
      // the site text.
      this.gfx.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteText) >> 1) - 2, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 3, this.smallFont.stringWidth(this.siteText) + 3, this.smallFont.getHeight() + 3);
      this.gfx.setColor(255);
      this.gfx.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteText) >> 1) - 1, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 2, this.smallFont.stringWidth(this.siteText) + 1, this.smallFont.getHeight() + 1);
      this.gfx.setColor(16776960);
      this.gfx.drawString(this.siteText, this.centerX, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1), 17);
      // scrolling info text
      this.scrollX -= 2;
      if (this.scrollX < -this.largeFont.stringWidth("xx" + this.infoMessage)) {
         this.scrollX = this.screenWidth;
      }

      this.gfx.setColor(0);
      this.gfx.fillRect(0, this.centerY - (this.largeFont.getHeight() >> 1) - 2, this.screenWidth, this.largeFont.getHeight() + 2);
      this.gfx.setFont(this.largeFont);
      this.gfx.setColor(16777215);
      this.gfx.drawString(this.infoMessage, this.scrollX, this.centerY - (this.largeFont.getHeight() >> 1), 20);
      this.gfx.setFont(this.smallFont);
      // Directional keys are accepted even after release, since only FIRE requires keyDown. Any
      // arrow press therefore returns to the menu.
      if ((this.keyDown && this.key == FIRE) || this.key == LEFT || this.key == RIGHT || this.key == UP || this.key == DOWN) {
         this.scrollX = this.screenWidth;
         this.key = 0;
         this.state = 0;
      }
   }

   /**
    * Draws the text eight times, offset by one pixel in every direction in outlineColor, then once
    * on top in color, giving a one-pixel border.
    */
   final void drawOutlinedString(String text, Font font, int outlineColor, int color, int x, int y, int anchor) {
      this.gfx.setFont(font);
      this.gfx.setColor(outlineColor);
      this.gfx.drawString(text, x - 1, y - 1, anchor);
      this.gfx.drawString(text, x - 1, y, anchor);
      this.gfx.drawString(text, x - 1, y + 1, anchor);
      this.gfx.drawString(text, x, y - 1, anchor);
      this.gfx.drawString(text, x, y + 1, anchor);
      this.gfx.drawString(text, x + 1, y - 1, anchor);
      this.gfx.drawString(text, x + 1, y, anchor);
      this.gfx.drawString(text, x + 1, y + 1, anchor);
      this.gfx.setColor(color);
      this.gfx.drawString(text, x, y, anchor);
   }

   public final void run() {
      // A short white splash of ten frames before the game loop starts.
      for (int i = 0; i < 10; i++) {
         this.gfx.setColor(16777215);
         this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(this.frameDelay);
         } catch (InterruptedException e) {
         }
      }

      // Rebuilt here because the canvas size can change after it becomes current. The title
      // background is scaled to the final size.
      this.initScreen();
      this.background = this.scaleImage(this.sourceImage, this.screenWidth, this.screenHeight, 1);

      while (!this.stopped) {
         Runtime runtime = Runtime.getRuntime();
         // Below 5000 free bytes, a garbage collection is requested before the frame's
         // allocations.
         if (runtime.freeMemory() < 5000L) {
            runtime.gc();
         }

         this.update();
         this.repaint();
         // Waits for paint to finish, so the next update does not write into the buffer while it
         // is being copied.
         this.serviceRepaints();

         try {
            Thread.sleep(this.frameDelay);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * Release clears keyDown but leaves key in place. Handlers that test only key, such as the info
    * screen and the OK position in code entry, still act on it.
    */
   public final void keyReleased(int keyCode) {
      switch (this.getGameAction(keyCode)) {
         case UP:
            this.key = UP;
            this.keyDown = false;
            break;
         case LEFT:
            this.key = LEFT;
            this.keyDown = false;
            break;
         case RIGHT:
            this.key = RIGHT;
            this.keyDown = false;
            break;
         case DOWN:
            this.key = DOWN;
            this.keyDown = false;
            break;
         case FIRE:
            this.key = FIRE;
            this.keyDown = false;
      }

      // digit keys enter the code; elsewhere 2/4/5/6/8 act as a joystick
      if (this.state == 12) {
         // Key codes 48 to 57 are ASCII '0' to '9'. On the code-entry screen they map to 40000
         // plus the digit; elsewhere the keypad keys 2, 4, 5, 6 and 8 stand in for the directions
         // and fire.
         if (keyCode == 48) {
            this.key = 40000;
            this.keyDown = false;
         } else if (keyCode == 49) {
            this.key = 40001;
            this.keyDown = false;
         } else if (keyCode == 50) {
            this.key = 40002;
            this.keyDown = false;
         } else if (keyCode == 51) {
            this.key = 40003;
            this.keyDown = false;
         } else if (keyCode == 52) {
            this.key = 40004;
            this.keyDown = false;
         } else if (keyCode == 53) {
            this.key = 40005;
            this.keyDown = false;
         } else if (keyCode == 54) {
            this.key = 40006;
            this.keyDown = false;
         } else if (keyCode == 55) {
            this.key = 40007;
            this.keyDown = false;
         } else if (keyCode == 56) {
            this.key = 40008;
            this.keyDown = false;
         } else if (keyCode == 57) {
            this.key = 40009;
            this.keyDown = false;
         }
      } else if (keyCode == 52) {
         this.key = LEFT;
         this.keyDown = false;
      } else if (keyCode == 54) {
         this.key = RIGHT;
         this.keyDown = false;
      } else if (keyCode == 50) {
         this.key = UP;
         this.keyDown = false;
      } else if (keyCode == 56) {
         this.key = DOWN;
         this.keyDown = false;
      } else if (keyCode == 53) {
         this.key = FIRE;
         this.keyDown = false;
      }
   }

   /**
    * Repeats keep keyDown true for directions, so held arrows keep stepping. Repeats of fire set
    * it false, so holding fire does not trigger a second selection.
    */
   public final void keyRepeated(int keyCode) {
      switch (this.getGameAction(keyCode)) {
         case UP:
            this.key = UP;
            this.keyDown = true;
            break;
         case LEFT:
            this.key = LEFT;
            this.keyDown = true;
            break;
         case RIGHT:
            this.key = RIGHT;
            this.keyDown = true;
            break;
         case DOWN:
            this.key = DOWN;
            this.keyDown = true;
            break;
         case FIRE:
            this.key = FIRE;
            this.keyDown = false;
      }

      if (this.state == 12) {
         if (keyCode == 48) {
            this.key = 40000;
            this.keyDown = false;
         } else if (keyCode == 49) {
            this.key = 40001;
            this.keyDown = false;
         } else if (keyCode == 50) {
            this.key = 40002;
            this.keyDown = false;
         } else if (keyCode == 51) {
            this.key = 40003;
            this.keyDown = false;
         } else if (keyCode == 52) {
            this.key = 40004;
            this.keyDown = false;
         } else if (keyCode == 53) {
            this.key = 40005;
            this.keyDown = false;
         } else if (keyCode == 54) {
            this.key = 40006;
            this.keyDown = false;
         } else if (keyCode == 55) {
            this.key = 40007;
            this.keyDown = false;
         } else if (keyCode == 56) {
            this.key = 40008;
            this.keyDown = false;
         } else if (keyCode == 57) {
            this.key = 40009;
            this.keyDown = false;
         }
      } else if (keyCode == 52) {
         this.key = LEFT;
         this.keyDown = true;
      } else if (keyCode == 54) {
         this.key = RIGHT;
         this.keyDown = true;
      } else if (keyCode == 50) {
         this.key = UP;
         this.keyDown = true;
      } else if (keyCode == 56) {
         this.key = DOWN;
         this.keyDown = true;
      } else if (keyCode == 53) {
         this.key = FIRE;
         this.keyDown = false;
      }
   }

   /**
    * Press sets the code and keyDown together. The soft-key checks come last, so they override any
    * game action the same key code also maps to.
    */
   public final void keyPressed(int keyCode) {
      switch (this.getGameAction(keyCode)) {
         case UP:
            this.key = UP;
            this.keyDown = true;
            break;
         case LEFT:
            this.key = LEFT;
            this.keyDown = true;
            break;
         case RIGHT:
            this.key = RIGHT;
            this.keyDown = true;
            break;
         case DOWN:
            this.key = DOWN;
            this.keyDown = true;
            break;
         case FIRE:
            this.key = FIRE;
            this.keyDown = true;
      }

      if (this.state == 12) {
         if (keyCode == 48) {
            this.key = 40000;
            this.keyDown = true;
         } else if (keyCode == 49) {
            this.key = 40001;
            this.keyDown = true;
         } else if (keyCode == 50) {
            this.key = 40002;
            this.keyDown = true;
         } else if (keyCode == 51) {
            this.key = 40003;
            this.keyDown = true;
         } else if (keyCode == 52) {
            this.key = 40004;
            this.keyDown = true;
         } else if (keyCode == 53) {
            this.key = 40005;
            this.keyDown = true;
         } else if (keyCode == 54) {
            this.key = 40006;
            this.keyDown = true;
         } else if (keyCode == 55) {
            this.key = 40007;
            this.keyDown = true;
         } else if (keyCode == 56) {
            this.key = 40008;
            this.keyDown = true;
         } else if (keyCode == 57) {
            this.key = 40009;
            this.keyDown = true;
         }
      } else if (keyCode == 52) {
         this.key = LEFT;
         this.keyDown = true;
      } else if (keyCode == 54) {
         this.key = RIGHT;
         this.keyDown = true;
      } else if (keyCode == 50) {
         this.key = UP;
         this.keyDown = true;
      } else if (keyCode == 56) {
         this.key = DOWN;
         this.keyDown = true;
      } else if (keyCode == 53) {
         this.key = FIRE;
         this.keyDown = true;
      }

      // right soft key or '#' means back, left soft key means exit
      if (keyCode == this.rightSoftKey || keyCode == 35) {
         // Back is stored as -7 and exit as -6, which update and the screens test directly.
         this.key = -7;
         this.keyDown = true;
      }

      if (keyCode == this.leftSoftKey) {
         this.key = -6;
         this.keyDown = true;
      }
   }

   // mode 0 samples the nearest pixel, any other mode averages a box of source pixels
   final Image scaleImage(Image image, int targetWidth, int targetHeight, int mode) {
      // Scales with 19.13 fixed-point steps. Pixels are read one row at a time with getRGB, and
      // the image is rebuilt without alpha. Any exception, such as a null source image, prints a
      // stack trace and returns null.
      try {
         int width = image.getWidth();
         int height = image.getHeight();
         int[] row = new int[width];
         int[] pixels = new int[targetWidth * targetHeight];
         // Source pixels per target pixel, times 8192. For example, 240 to 176 gives (240 << 13) /
         // 176 = 11170.
         int stepX = (width << 13) / targetWidth;
         int stepY = (height << 13) / targetHeight;
         if (mode == 0) {
            int index = 0;

            for (int y = 0; y < targetHeight; y++) {
               // Nearest-neighbour: each target row reads the source row at y * stepY >> 13, and
               // each column picks row[x * stepX >> 13].
               image.getRGB(row, 0, width, 0, y * stepY >> 13, width, 1);

               for (int x = 0; x < targetWidth; x++) {
                  pixels[index++] = row[x * stepX >> 13];
               }
            }
         } else {
            // Intermediate image that is targetWidth wide but keeps full source height, one byte
            // per channel, filled by the horizontal pass.
            byte[] reds = new byte[targetWidth * height];
            byte[] greens = new byte[reds.length];
            byte[] blues = new byte[reds.length];
            int index = 0;

            // horizontal pass
            for (int y = 0; y < height; y++) {
               image.getRGB(row, 0, width, 0, y, width, 1);

               for (int x = 0; x < targetWidth; x++) {
                  // The box runs from this column's start to the next one's, inclusive, so
                  // neighbouring boxes share one edge pixel. With stepX 11170, x = 1 covers source
                  // columns 1 to 2, so count is 2.
                  int from = x * stepX >> 13;
                  int to = (x + 1) * stepX >> 13;
                  if (to >= width) {
                     to = width - 1;
                  }

                  // count is at least 1, since to is never below from here, so the division is
                  // safe.
                  int count = to - from + 1;
                  int green = 0;
                  int blue = 0;
                  int red = 0;

                  for (; from <= to; from++) {
                     int pixel = row[from];
                     red += pixel >> 16 & 0xff;
                     green += pixel >> 8 & 0xff;
                     blue += pixel & 0xff;
                  }

                  // Averages are at most 255 but are stored in signed bytes, so they are read back
                  // with & 0xff.
                  reds[index] = (byte)(red / count);
                  greens[index] = (byte)(green / count);
                  blues[index] = (byte)(blue / count);
                  index++;
               }
            }

            // vertical pass
            for (int x = 0; x < targetWidth; x++) {
               // Vertical pass: for each target column, walk down the intermediate image,
               // averaging the rows in each box the same way as the horizontal pass.
               int y = 0;
               int target = x;

               while (y < targetHeight) {
                  int from = y * stepY >> 13;
                  int to = (y + 1) * stepY >> 13;
                  if (to >= height) {
                     to = height - 1;
                  }

                  int count = to - from + 1;
                  // The intermediate image is row-major with width targetWidth, so one row down is
                  // targetWidth entries further on.
                  int source = x + from * targetWidth;
                  int green = 0;
                  int blue = 0;
                  int red = 0;

                  while (from <= to) {
                     red += reds[source] & 0xff;
                     green += greens[source] & 0xff;
                     blue += blues[source] & 0xff;
                     from++;
                     source += targetWidth;
                  }

                  // Packs the averages as 0xRRGGBB; alpha is left at zero and ignored because
                  // processAlpha is false.
                  pixels[target] = red / count << 16 | green / count << 8 | blue / count;
                  y++;
                  target += targetWidth;
               }
            }
         }

         return Image.createRGBImage(pixels, targetWidth, targetHeight, false);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Maps hand slot index to a suit icon: 0 spades, 1 diamonds, 2 clubs, 3 hearts. Only the
    * narrow-screen layout loads these icons, so on wide screens the result is null.
    */
   final Image getSuitImage(int index) {
      this.suitImage = null;
      if (this.handSuits[index] == 0) {
         this.suitImage = this.spadesImage;
      } else if (this.handSuits[index] == 1) {
         this.suitImage = this.diamondsImage;
      } else if (this.handSuits[index] == 2) {
         this.suitImage = this.clubsImage;
      } else if (this.handSuits[index] == 3) {
         this.suitImage = this.heartsImage;
      }

      return this.suitImage;
   }

   // phases: 12 betting, 25 bet chosen, 17 dealing, 13 choosing discards,
   // 18 drawing replacements, 14 evaluating, 15 win message, 16 lose message
   final void drawTable() {
      // Back from the table goes to the menu mid-hand, without refunding a bet already deducted.
      if (this.keyDown && this.key == -7) {
         this.key = 0;
         this.state = 0;

         try {
            this.sourceImage = Image.createImage("/t");
         } catch (Exception e) {
         }

         this.background = this.scaleImage(this.sourceImage, this.screenWidth, this.screenHeight, 1);
      }

      // The background covers the whole screen, so the frame needs no separate clear.
      this.gfx.drawImage(this.background, 0, 0, 20);
      this.drawOutlinedString("$" + this.money, this.largeFont, 0, 16776960, 2, 2, 20);
      // cardX advances for every slot, visible or not, so each card keeps a fixed position while
      // others are hidden.
      this.cardX = this.cardsX;

      for (int i = 0; i < 5; i++) {
         if (this.cardVisible[i]) {
            this.cardY = this.cardsY;
            this.suitImage = this.getSuitImage(i);
            if (!this.cardDiscarded[i]) {
               // Wide screens look up a bitmap at suit * 13 + rank; narrow ones draw a white card
               // with a suit icon and a rank label.
               if (this.screenWidth > 142) {
                  this.gfx.drawImage(this.cardImages[this.handSuits[i] * 13 + this.handRanks[i]], this.cardX, this.cardY, 20);
               } else {
                  this.gfx.setColor(16777215);
                  this.gfx.fillRect(this.cardX, this.cardY, this.cardWidth - 2, this.cardHeight - 2);
                  this.gfx.setColor(0);
                  this.gfx.drawRect(this.cardX, this.cardY, this.cardWidth - 2, this.cardHeight - 2);
                  if (this.suitImage != null) {
                     this.gfx.drawImage(this.suitImage, this.cardX + (this.cardWidth >> 1) - 7 - 1, this.cardY, 20);
                  }

                  this.gfx.setColor(0);
                  this.gfx.drawString(this.rankNames[this.handRanks[i]], this.cardX + (this.cardWidth >> 1) - 1, this.cardY + ((this.cardHeight - 14) >> 1) - (this.smallFont.getHeight() >> 1) + this.smallFont.getHeight(), 17);
               }
            } else if (this.screenWidth > 142) {
               this.gfx.drawImage(this.cardBackImage, this.cardX, this.cardY, 20);
            } else {
               this.gfx.setColor(12566463);
               this.gfx.fillRect(this.cardX, this.cardY, this.cardWidth - 2, this.cardHeight - 2);
               this.gfx.setColor(0);
               this.gfx.drawRect(this.cardX, this.cardY, this.cardWidth - 2, this.cardHeight - 2);
            }
         }

         this.cardX += this.cardWidth;
      }

      if (this.phase == 13) {
         this.gfx.drawImage(this.okImage, this.okX, this.okY, 20);
      }

      if (this.phase == 12) {
         if (this.keyDown) {
            if (this.key == LEFT) {
               this.key = 0;
               if (this.betIndex > 0) {
                  this.betIndex--;
               }
            } else if (this.key == RIGHT) {
               this.key = 0;
               // RIGHT is refused if the next chip would cost more than the money left. For
               // example, with $4 the cursor moves from $1 to $2 but not to $5. betIndex starts at
               // 0 ($1), and a round starts only with money of at least 1.
               if (this.betIndex < 3 && this.money - this.betAmounts[this.betIndex + 1] >= 0) {
                  this.betIndex++;
               }
            } else if (this.key == FIRE) {
               this.key = 0;
               this.phase = 25;
            }
         }

         this.drawOutlinedString(this.betPrompt, this.largeFont, 0, 16764672, this.centerX, this.centerY - (this.cardHeight >> 1) - this.largeFont.getHeight() - 4, 17);
         int chipsX = this.centerX - (this.cardWidth + 4) * 2;
         int chipsY = this.cardsY;

         for (int i = 0; i < 4; i++) {
            if (this.screenWidth > 142) {
               this.gfx.drawImage(this.chipImages[i], chipsX + (this.cardWidth + 4) * i, chipsY, 20);
            } else {
               this.drawOutlinedString("$" + this.betAmounts[i], this.largeFont, 0, 16777215, chipsX + (this.cardWidth + 4) * i, chipsY, 20);
            }
         }

         this.gfx.drawImage(this.cursorImage, chipsX + ((this.cardWidth + 4) >> 1) - (this.cursorImage.getWidth() >> 1) + this.betIndex * (this.cardWidth + 4), this.cardsY + this.cardHeight + 6, 20);
      }

      // After a bet is chosen, only that chip stays visible for 31 frames. Then the bet is
      // deducted, ten cards are picked, five are dealt face down and the reveal starts.
      if (this.phase == 25) {
         int chipsX = this.centerX - (this.cardWidth + 4) * 2;
         int chipsY = this.cardsY;

         for (int i = 0; i < 4; i++) {
            if (i == this.betIndex) {
               if (this.screenWidth > 142) {
                  this.gfx.drawImage(this.chipImages[i], chipsX + (this.cardWidth + 4) * i, chipsY, 20);
               } else {
                  this.drawOutlinedString("$" + this.betAmounts[i], this.largeFont, 0, 16777215, chipsX + (this.cardWidth + 4) * i, chipsY, 20);
               }
            }
         }

         if (++this.dealTimer > 30) {
            this.dealTimer = 0;
            // betIndex is reset here, so the next betting phase starts on the $1 chip.
            this.bet = this.betAmounts[this.betIndex];
            this.betIndex = 0;
            this.money -= this.bet;
            this.shuffle();
            this.dealCards();
            this.phase = 17;
         }
      } else if (this.phase == 17) {
         // Reveals one card every ten frames, left to right. After 60 frames the player may choose
         // discards.
         this.dealTimer++;
         if (this.dealTimer > 60) {
            this.dealTimer = 0;
            this.phase = 13;
         } else if (this.dealTimer > 50) {
            this.cardVisible[4] = true;
         } else if (this.dealTimer > 40) {
            this.cardVisible[3] = true;
         } else if (this.dealTimer > 30) {
            this.cardVisible[2] = true;
         } else if (this.dealTimer > 20) {
            this.cardVisible[1] = true;
         } else if (this.dealTimer > 10) {
            this.cardVisible[0] = true;
         }
      } else if (this.phase == 18) {
         // Discard flags are cleared every frame of this phase, so replaced cards show their
         // faces. Kept cards remain visible because replaceDiscarded hid only the replaced slots.
         for (int i = 0; i < 5; i++) {
            this.cardDiscarded[i] = false;
         }

         this.dealTimer++;
         if (this.dealTimer > 60) {
            this.dealTimer = 0;
            this.phase = 14;
         } else if (this.dealTimer > 50) {
            this.cardVisible[4] = true;
         } else if (this.dealTimer > 40) {
            this.cardVisible[3] = true;
         } else if (this.dealTimer > 30) {
            this.cardVisible[2] = true;
         } else if (this.dealTimer > 20) {
            this.cardVisible[1] = true;
         } else if (this.dealTimer > 10) {
            this.cardVisible[0] = true;
         }
      } else if (this.phase == 13) {
         // cursor 0..4 selects a card, 5 selects the OK button
         if (this.keyDown) {
            // Left and right move across cards 0 to 4 and stop at the ends. They do nothing while
            // the OK button (5) is selected: UP returns to card 0, and DOWN jumps to OK.
            if (this.key == LEFT) {
               this.key = 0;
               if (this.cursor == 5) {
                  this.cursor = 5;
               } else {
                  this.cursor--;
                  if (this.cursor < 0) {
                     this.cursor = 0;
                  }
               }
            } else if (this.key == RIGHT) {
               this.key = 0;
               if (this.cursor == 5) {
                  this.cursor = 5;
               } else {
                  this.cursor++;
                  if (this.cursor > 4) {
                     this.cursor = 4;
                  }
               }
            } else if (this.key == UP) {
               this.key = 0;
               if (this.cursor == 5) {
                  this.cursor = 0;
               }
            } else if (this.key == DOWN) {
               this.key = 0;
               this.cursor = 5;
            } else if (this.key == FIRE) {
               this.key = 0;
               // FIRE on OK replaces the marked cards and starts the second reveal. FIRE on a card
               // toggles its discard mark.
               if (this.cursor == 5) {
                  this.replaceDiscarded();
                  this.phase = 18;
               } else if (this.cardDiscarded[this.cursor]) {
                  this.cardDiscarded[this.cursor] = false;
               } else {
                  this.cardDiscarded[this.cursor] = true;
               }
            }
         }

         // The cursor is drawn under the OK button or under the selected card, using the same slot
         // spacing as the cards.
         if (this.cursor == 5) {
            this.gfx.drawImage(this.cursorImage, this.centerX - (this.cursorImage.getWidth() >> 1), this.okY + this.okImage.getHeight() + 2, 20);
         } else {
            this.gfx.drawImage(this.cursorImage, this.cardsX + this.cardWidth * this.cursor + (this.cardWidth >> 1) - (this.cursorImage.getWidth() >> 1), this.cardsY + this.cardHeight + 6, 20);
         }
      } else if (this.phase == 14) {
         // Runs for one frame: it sets phase 15 (win) or 16 (loss) and pays out before the message
         // is shown.
         this.evaluateHand();
      } else if (this.phase == 15) {
         this.showResult(this.handNames[this.handRank], 16777215);
      } else if (this.phase == 16) {
         this.showResult(this.handNames[this.handRank], 16711680);
      }
   }

   /**
    * Keeps the result text on screen for 71 frames. It then hides the cards and either ends the
    * game when money is below 1 or returns to betting.
    */
   final void showResult(String text, int color) {
      this.drawOutlinedString(text, this.largeFont, 0, color, this.centerX, this.centerY - (this.cardHeight >> 1) - this.largeFont.getHeight() - 4, 17);
      if (this.messageTimer++ == 70) {
         this.hideCards();
         this.messageTimer = 0;
         if (this.money < 1) {
            this.state = 4;
         } else {
            this.phase = 12;
         }
      }
   }

   final void hideCards() {
      for (int i = 0; i < 5; i++) {
         this.cardVisible[i] = false;
      }
   }

   // picks ten distinct cards: five for the hand and five for replacements
   final void shuffle() {
      // handRank is cleared here so a stale rank from the last hand is never shown.
      this.handRank = 0;
      int index = 0;

      // Builds an ordered 52-card deck, suit-major, so index = suit * 13 + rank.
      for (int suit = 0; suit < 4; suit++) {
         for (int rank = 0; rank < 13; rank++) {
            this.deckSuits[index] = suit;
            this.deckRanks[index] = rank;
            index++;
         }
      }

      int length = this.deckRanks.length;
      int[] picked = new int[10];

      // Marked as -1 so empty slots never match a real deck index from 0 to 51.
      for (int i = 0; i < 10; i++) {
         picked[i] = -1;
      }

      // Rejection sampling: a pick is retried until its index is not already among the cards
      // picked, which gives ten distinct cards.
      for (int i = 0; i < 10; i++) {
         do {
            this.pickIndex = Math.abs(random.nextInt()) % length;
         } while (this.countOf(this.pickIndex, picked) > 0);

         this.drawSuits[i] = this.deckSuits[this.pickIndex];
         this.drawRanks[i] = this.deckRanks[this.pickIndex];
         picked[i] = this.pickIndex;
      }

      // Clearing the discard marks before dealCards makes every slot take a card on the first
      // deal.
      this.clearDiscards();
   }

   final void clearDiscards() {
      for (int i = 0; i < 5; i++) {
         this.cardDiscarded[i] = false;
      }

      this.cursor = 0;
   }

   /**
    * Each unmarked slot takes the head of the queue, which then shifts down by one. After shuffle
    * all five slots are unmarked, so five of the ten cards are used, leaving five for
    * replacements. The vacated tail keeps stale copies, but at most ten cards are ever taken.
    */
   final void dealCards() {
      for (int i = 0; i < 5; i++) {
         this.cardVisible[i] = false;
         if (!this.cardDiscarded[i]) {
            this.handSuits[i] = this.drawSuits[0];
            this.handRanks[i] = this.drawRanks[0];

            for (int j = 1; j < 10; j++) {
               this.drawSuits[j - 1] = this.drawSuits[j];
               this.drawRanks[j - 1] = this.drawRanks[j];
            }
         }
      }
   }

   /**
    * Takes the next queued card for each marked slot and hides it for the reveal. With at most
    * five marks and five cards left, the queue is never exhausted.
    */
   final void replaceDiscarded() {
      for (int i = 0; i < 5; i++) {
         if (this.cardDiscarded[i]) {
            this.cardVisible[i] = false;
            this.handSuits[i] = this.drawSuits[0];
            this.handRanks[i] = this.drawRanks[0];

            for (int j = 1; j < 10; j++) {
               this.drawSuits[j - 1] = this.drawSuits[j];
               this.drawRanks[j - 1] = this.drawRanks[j];
            }
         }
      }
   }

   /**
    * Counts how often value occurs in values; callers use it for pairs, trips, suits and duplicate
    * picks.
    */
   final int countOf(int value, int[] values) {
      int count = 0;

      for (int i = 0; i < values.length; i++) {
         if (values[i] == value) {
            count++;
         }
      }

      return count;
   }

   final void checkStraight() {
      // Starts at 12, the highest rank, so the loop finds the lowest rank in the hand.
      int lowest = 12;

      for (int i = 0; i < 5; i++) {
         if (this.handRanks[i] < lowest) {
            lowest = this.handRanks[i];
         }
      }

      // A lowest rank of 9 or more leaves too few ranks above it for five in a row, so no run is
      // tried.
      if (lowest < 9) {
         int run = 0;

         // Counts consecutive ranks from the lowest upward, each present exactly once. For
         // example, ranks 3, 4, 5, 6, 7 give a run of 5, while 3, 4, 5, 6, 8 stop at 4.
         for (int i = 0; i < 5 && this.countOf(lowest, this.handRanks) == 1; lowest++, i++) {
            run++;
         }

         if (run == 5) {
            this.handRank = 4;
            this.phase = 15;
         }
      }
   }

   /**
    * Sets a flush when one suit appears in all five cards.
    */
   final void checkFlush() {
      for (int i = 0; i < 5; i++) {
         if (this.countOf(this.handSuits[i], this.handSuits) == 5) {
            this.handRank = 5;
            this.phase = 15;
            return;
         }
      }
   }

   final void evaluateHand() {
      // Resets the discard marks and moves the cursor back to the first card for the next hand.
      this.clearDiscards();
      this.handRank = 0;
      // Defaults to a loss; each check below overwrites handRank and phase when it matches. Later
      // checks are stronger hands, so the last match decides.
      this.phase = 16;

      // pair of jacks or better
      for (int i = 0; i < 5; i++) {
         // A pair counts only for ranks 9 and above, which is J or better in rankNames.
         if (this.handRanks[i] >= 9 && this.countOf(this.handRanks[i], this.handRanks) >= 2) {
            this.handRank = 1;
            this.phase = 15;
            break;
         }
      }

      int first = 0;

      // Finds the first card whose rank appears at least twice, then looks for any other rank that
      // also appears twice. The outer loop always ends after that first pair.
      while (first < 5) {
         if (this.countOf(this.handRanks[first], this.handRanks) < 2) {
            first++;
            continue;
         }

         for (int i = 0; i < 5; i++) {
            if (this.countOf(this.handRanks[i], this.handRanks) >= 2 && this.handRanks[i] != this.handRanks[first]) {
               this.handRank = 2;
               this.phase = 15;
               break;
            }
         }

         break;
      }

      for (int i = 0; i < 5; i++) {
         if (this.countOf(this.handRanks[i], this.handRanks) >= 3) {
            this.handRank = 3;
            this.phase = 15;
            break;
         }
      }

      // The straight check comes before the flush check, so a hand matching both is first rated a
      // flush. It is promoted below.
      this.checkStraight();
      this.checkFlush();
      // Finds any card of a rank held exactly three times. A different card whose rank count is
      // exactly 2 then makes a full house, since the triple's own cards count 3.
      int threeIndex = -1;

      for (int i = 0; i < 5; i++) {
         if (this.countOf(this.handRanks[i], this.handRanks) == 3) {
            threeIndex = i;
            break;
         }
      }

      if (threeIndex != -1) {
         for (int i = 0; i < 5; i++) {
            if (i != threeIndex && this.countOf(this.handRanks[i], this.handRanks) == 2) {
               this.handRank = 6;
               this.phase = 15;
               break;
            }
         }
      }

      for (int i = 0; i < 5; i++) {
         if (this.countOf(this.handRanks[i], this.handRanks) >= 4) {
            this.handRank = 7;
            this.phase = 15;
            break;
         }
      }

      // A flush is rechecked for a straight. Because checkStraight writes rank 4 on success,
      // finding 4 here means the flush is also a straight.
      if (this.handRank == 5) {
         this.checkStraight();
         if (this.handRank == 4) {
            this.handRank = 8;
            this.phase = 15;
         }
      }

      // a straight flush up to the ace is a royal flush
      if (this.handRank == 8 && this.countOf(12, this.handRanks) > 0) {
         // In a straight flush the ace (rank 12) can only be the top card, so holding one means 10
         // through A.
         this.handRank = 9;
         this.phase = 15;
      }

      // The bet was already deducted when dealing. For example, bet 5 with a flush (6) adds 30, a
      // net gain of 25.
      this.money += this.bet * this.payouts[this.handRank];
      // When no money is left the game ends here directly, and showResult also checks this after
      // its delay.
      if (this.money < 1) {
         this.state = 4;
      }
   }

   /**
    * Called when a round starts: hides the cards and returns to betting on the first chip.
    */
   final void resetBetting() {
      this.cursor = 0;
      this.betIndex = 0;
      this.dealTimer = 0;
      this.hideCards();
      this.phase = 12;
   }

   final void drawRegistration() {
      if (this.keyDown) {
         // Uses the game action codes UP (1) and DOWN (6). The upper bound is Poker.regStep, so
         // step 2 can be selected only after step 1 has been done.
         if (this.key == 1) {
            this.key = 0;
            if (this.regMenuIndex > 0) {
               --this.regMenuIndex;
            }
         } else if (this.key == 6) {
            this.key = 0;
            if (this.regMenuIndex < Poker.regStep) {
               ++this.regMenuIndex;
            }
         }
      }

      // The loop below paints every row with a vertical gradient: gray rises with y and is capped
      // at 255, and blue is 200 + y/4, also capped at 255. The same background is drawn on the
      // code, status and download screens.
      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, 1);

      for (int y = 0; y < this.screenHeight; y++) {
         int gray = y;
         if (y > 255) {
            gray = 255;
         }

         int blue;
         if ((blue = 200 + (y >> 2)) > 255) {
            blue = 255;
         }

         this.gfx.setColor(gray, gray, blue);
         // The height argument equals y, so rows are painted over by the ones below them. The
         // visible color of each row comes from the last fill that reaches it.
         this.gfx.fillRect(0, y, this.screenWidth, y);
      }

      // Text is indented by the marker's width plus 4, so the blinking marker fits at x = 1 beside
      // the selected item.
      int lineHeight = this.smallFont.getHeight() + 2;
      int textX = this.smallFont.stringWidth(this.markerText) + 4;
      this.drawOutlinedString(this.registrationText, this.smallFont, 0, this.titleColor, textX, 2, 20);
      this.gfx.setColor(this.lineColor);
      this.gfx.drawLine(0, 20, this.screenWidth, 20);
      this.drawOutlinedString(this.regInfoLine1, this.smallFont, 0, this.textColor, textX, 30, 20);
      int lineY = 30 + lineHeight;
      this.drawOutlinedString(this.regInfoLine2, this.smallFont, 0, this.textColor, textX, lineY, 20);
      lineY += lineHeight;
      this.drawOutlinedString(this.regInfoLine3, this.smallFont, 0, this.textColor, textX, lineY, 20);
      lineY += lineHeight;
      this.drawOutlinedString(this.regInfoLine4, this.smallFont, 0, this.textColor, textX, lineY, 20);
      lineY += lineHeight * 2;
      int step1Color;
      if (this.regMenuIndex == 0) {
         step1Color = this.selectedColor;
         // blinkTick advances on each frame that shows the marker, and the marker is drawn on
         // every second one.
         if (++this.blinkTick % 2 == 0) {
            this.drawOutlinedString(this.markerText, this.smallFont, 0, step1Color, 1, lineY, 20);
         }

         // Choosing step 1 records the step, makes new key digits and saves them before leaving.
         // openUrl then opens the site and closes the application.
         if (this.keyDown && this.key == 8) {
            this.key = 0;
            Poker.regStep = 1;
            this.regenerateCode();
            midlet.saveState();
            // The setCharAt offsets below depend on the exact length of this literal's prefix.
            // Changing text before the two digit placeholders shifts the positions being
            // overwritten.
            StringBuffer url = new StringBuffer("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=APP_ID&ref=" + Poker.referrer + "&rc=" + Poker.regCount);

            // the imei placeholder takes the device id, the try placeholder hides the key digits among random ones
            for (int i = 0; i < 15; i++) {
               // Copies the 15 id characters over the first placeholder, starting at index 49.
               url.setCharAt(49 + i, Poker.deviceId.charAt(i));
            }

            // The second placeholder gets eight digits: key2, key3 and key1 at positions 70, 73
            // and 75, with random digits everywhere else.
            url.setCharAt(69, (char)(this.randomInt(10) + 48));
            url.setCharAt(70, (char)(Poker.key2 + 48));
            url.setCharAt(71, (char)(this.randomInt(10) + 48));
            url.setCharAt(72, (char)(this.randomInt(10) + 48));
            url.setCharAt(73, (char)(Poker.key3 + 48));
            url.setCharAt(74, (char)(this.randomInt(10) + 48));
            url.setCharAt(75, (char)(Poker.key1 + 48));
            url.setCharAt(76, (char)(this.randomInt(10) + 48));
            this.openUrl(url.toString());
         }
      } else {
         step1Color = this.unselectedColor;
      }

      this.drawOutlinedString(this.step1Text, this.smallFont, 0, step1Color, textX, lineY, 20);
      lineY += lineHeight;
      int step2Color;
      if (this.regMenuIndex == 1) {
         step2Color = this.selectedColor;
         if (++this.blinkTick % 2 == 0) {
            this.drawOutlinedString(this.markerText, this.smallFont, 0, step2Color, 1, lineY, 20);
         }

         // Step 2 re-runs the code check. If the code already matches it shows the status screen;
         // otherwise it opens code entry.
         if (this.keyDown && this.key == 8) {
            this.key = 0;
            this.checkRegistered();
            if (this.registered == 1) {
               this.state = 11;
            } else {
               this.state = 12;
            }
         }
      } else {
         step2Color = this.unselectedColor;
      }

      this.drawOutlinedString(this.step2Text, this.smallFont, 0, step2Color, textX, lineY, 20);
      this.drawBackButton();
      if (this.keyDown && this.key == -7) {
         this.key = 0;
         this.state = 0;
      }
   }

   /**
    * Draws the back label in a black-bordered white box in the bottom-right corner. The label is
    * only drawn; the back action comes from the -7 key.
    */
   final void drawBackButton() {
      int height = this.smallFont.getHeight() - 2;
      int width = this.smallFont.stringWidth(this.backText);
      this.gfx.setColor(0);
      // The black box is one pixel larger on every side than the white one drawn over it, leaving
      // a one-pixel border.
      this.gfx.fillRect(this.screenWidth - width - 3, this.screenHeight - height - 3, width + 3, height + 3);
      this.gfx.setColor(16777215);
      this.gfx.fillRect(this.screenWidth - width - 2, this.screenHeight - height - 2, width + 1, height + 1);
      this.gfx.setColor(0);
      this.gfx.drawString(this.backText, this.screenWidth - width - 1, this.screenHeight - height - 1, 20);
   }

   final void drawCodeEntry() {
      if (this.keyDown) {
         // LEFT (2) and RIGHT (5) move codeCursor from 0 to 3, where 3 is OK.
         if (this.key == 2) {
            this.key = 0;
            if (this.codeCursor > 0) {
               --this.codeCursor;
            }
         } else if (this.key == 5) {
            this.key = 0;
            if (this.codeCursor < 3) {
               ++this.codeCursor;
            }
         } else if (this.key >= 40000 && this.key <= 40009) {
            // A typed digit fills the current position and moves on one. At position 3 it is
            // ignored but still consumed.
            switch (this.codeCursor) {
               case 0:
                  Poker.code1 = this.key - 40000;
                  ++this.codeCursor;
                  break;
               case 1:
                  Poker.code2 = this.key - 40000;
                  ++this.codeCursor;
                  break;
               case 2:
                  Poker.code3 = this.key - 40000;
                  ++this.codeCursor;
                  break;
               default:
                  break;
            }

            this.key = 0;
         }
      }

      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, 1);

      for (int y = 0; y < this.screenHeight; y++) {
         int gray = y;
         if (y > 255) {
            gray = 255;
         }

         int blue;
         if ((blue = 200 + (y >> 2)) > 255) {
            blue = 255;
         }

         this.gfx.setColor(gray, gray, blue);
         this.gfx.fillRect(0, y, this.screenWidth, y);
      }

      int lineHeight = this.smallFont.getHeight() + 2;
      int textX = this.smallFont.stringWidth(this.markerText) + 4;
      // Each digit cell is one character wide plus 4 pixels of spacing.
      int digitWidth = this.smallFont.stringWidth("X") + 4;
      this.drawOutlinedString(this.registrationText, this.smallFont, 0, this.titleColor, textX, 2, 20);
      this.gfx.setColor(this.lineColor);
      this.gfx.drawLine(0, 20, this.screenWidth, 20);
      this.drawOutlinedString(this.insertCodeText, this.smallFont, 0, this.textColor, textX, 30, 20);
      int digitsY = 30 + lineHeight;
      int digitColor1;
      if (this.codeCursor == 0) {
         digitColor1 = this.selectedColor;
         if (this.keyDown) {
            // On the selected digit, DOWN (6) or FIRE (8) adds one and UP (1) subtracts one,
            // wrapping within 0 to 9. For example, 9 plus one gives 0, and 0 minus one gives (0 −
            // 1 + 10) % 10 = 9.
            if (this.key != 8 && this.key != 6) {
               if (this.keyDown && this.key == 1) {
                  this.key = 0;
                  Poker.code1 = (Poker.code1 - 1 + 10) % 10;
               }
            } else {
               this.key = 0;
               Poker.code1 = (Poker.code1 + 1) % 10;
            }
         }
      } else {
         digitColor1 = this.unselectedColor;
      }

      this.drawOutlinedString("" + (char)(Poker.code1 + 48), this.smallFont, 0, digitColor1, textX, digitsY, 20);
      int digitX = textX + digitWidth;
      int digitColor2;
      if (this.codeCursor == 1) {
         digitColor2 = this.selectedColor;
         if (this.keyDown) {
            if (this.key != 8 && this.key != 6) {
               if (this.key == 1) {
                  this.key = 0;
                  Poker.code2 = (Poker.code2 - 1 + 10) % 10;
               }
            } else {
               this.key = 0;
               Poker.code2 = (Poker.code2 + 1) % 10;
            }
         }
      } else {
         digitColor2 = this.unselectedColor;
      }

      this.drawOutlinedString("" + (char)(Poker.code2 + 48), this.smallFont, 0, digitColor2, digitX, digitsY, 20);
      digitX += digitWidth;
      int digitColor3;
      if (this.codeCursor == 2) {
         digitColor3 = this.selectedColor;
         if (this.keyDown) {
            if (this.key != 8 && this.key != 6) {
               if (this.key == 1) {
                  this.key = 0;
                  Poker.code3 = (Poker.code3 - 1 + 10) % 10;
               }
            } else {
               this.key = 0;
               Poker.code3 = (Poker.code3 + 1) % 10;
            }
         }
      } else {
         digitColor3 = this.unselectedColor;
      }

      this.drawOutlinedString("" + (char)(Poker.code3 + 48), this.smallFont, 0, digitColor3, digitX, digitsY, 20);
      // The OK label sits four digit widths to the right of the third digit.
      int okButtonX = digitX + digitWidth * 4;
      int okButtonColor;
      if (this.codeCursor == 3) {
         okButtonColor = this.selectedColor;
         // This test does not check keyDown, so a released fire key also confirms. Confirming
         // saves the digits, rechecks them, shows the status screen and puts the cursor back on
         // the first digit.
         if (this.key == 8) {
            this.key = 0;
            midlet.saveState();
            this.checkRegistered();
            this.state = 11;
            this.codeCursor = 0;
         }
      } else {
         okButtonColor = this.okColor;
      }

      this.drawOutlinedString(this.okText, this.smallFont, 0, okButtonColor, okButtonX, digitsY, 20);
      this.drawBackButton();
      // Back returns to the menu and resets the cursor; entered digits stay in Poker until
      // changed.
      if (this.keyDown && this.key == -7) {
         this.key = 0;
         this.state = 0;
         this.codeCursor = 0;
      }
   }

   /**
    * Shows whether the stored code matches. FIRE clears the code, draws new key digits, resets the
    * step and saves.
    */
   final void drawRegStatus() {
      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, 1);

      for (int y = 0; y < this.screenHeight; y++) {
         int gray = y;
         if (y > 255) {
            gray = 255;
         }

         int blue;
         if ((blue = 200 + (y >> 2)) > 255) {
            blue = 255;
         }

         this.gfx.setColor(gray, gray, blue);
         this.gfx.fillRect(0, y, this.screenWidth, y);
      }

      int lineHeight = this.smallFont.getHeight() + 2;
      int textX = this.smallFont.stringWidth(this.markerText) + 4;
      this.drawOutlinedString(this.registrationText, this.smallFont, 0, this.titleColor, textX, 2, 20);
      this.gfx.setColor(this.lineColor);
      this.gfx.drawLine(0, 20, this.screenWidth, 20);
      this.drawOutlinedString(this.regStatusText, this.smallFont, 0, this.textColor, textX, 30, 20);
      int lineY = 30 + lineHeight;
      if (this.registered == 0) {
         this.drawOutlinedString(this.unregisteredText, this.smallFont, 0, this.warningColor, textX, lineY, 20);
         this.drawOutlinedString(this.registerAgainText, this.smallFont, 0, this.warningColor, textX, lineY + lineHeight, 20);
      } else {
         this.drawOutlinedString(this.registeredText, this.smallFont, 0, this.selectedColor, textX, lineY, 20);
      }

      this.drawOutlinedString(this.backText, this.smallFont, 0, this.selectedColor, textX, lineY + lineHeight * 2, 20);
      // After this, the zeroed digits and new keys no longer match until a new code is entered.
      // registered itself is not recomputed here, so it stays as it was until the next check.
      if (this.keyDown && this.key == 8) {
         Poker.code1 = 0;
         Poker.code2 = 0;
         Poker.code3 = 0;
         this.regenerateCode();
         this.key = 0;
         this.state = 0;
         Poker.regStep = 0;
         this.regMenuIndex = 0;
         // The counter rises only when leaving this screen while registered. It is sent with the
         // site requests.
         if (this.registered == 1) {
            Poker.regCount++;
         }

         midlet.saveState();
      }
   }

   /**
    * A Yes/No prompt: UP and DOWN choose between 0 (Yes) and 1 (No). Yes opens the site, which
    * also closes the application; No or back returns to the menu.
    */
   final void drawDownload() {
      if (this.keyDown) {
         if (this.key == UP) {
            this.key = 0;
            if (this.downloadChoice > 0) {
               --this.downloadChoice;
            }
         } else if (this.key == DOWN) {
            this.key = 0;
            if (this.downloadChoice < 1) {
               ++this.downloadChoice;
            }
         }
      }

      this.gfx.setColor(0);
      this.gfx.fillRect(0, 0, this.screenWidth, 1);

      for (int y = 0; y < this.screenHeight; y++) {
         int gray = y;
         if (y > 255) {
            gray = 255;
         }

         int blue;
         if ((blue = 200 + (y >> 2)) > 255) {
            blue = 255;
         }

         this.gfx.setColor(gray, gray, blue);
         this.gfx.fillRect(0, y, this.screenWidth, y);
      }

      int lineHeight = this.smallFont.getHeight() + 2;
      int textX = this.smallFont.stringWidth(this.markerText) + 4;
      this.drawOutlinedString(this.downloadText, this.smallFont, 0, this.titleColor, textX, 2, 20);
      this.gfx.setColor(this.lineColor);
      this.gfx.drawLine(0, 20, this.screenWidth, 20);
      this.drawOutlinedString(this.connectLine1, this.smallFont, 0, this.textColor, textX, 30, 20);
      int lineY = 30 + lineHeight;
      this.drawOutlinedString(this.connectLine2, this.smallFont, 0, this.textColor, textX, lineY, 20);
      lineY += lineHeight;
      this.drawOutlinedString(this.connectLine3, this.smallFont, 0, this.textColor, textX, lineY, 20);
      lineY += lineHeight;
      this.drawOutlinedString(this.connectLine4, this.smallFont, 0, this.textColor, textX, lineY, 20);
      lineY += lineHeight;
      int yesColor;
      if (this.downloadChoice == 0) {
         yesColor = this.selectedColor;
         if (++this.blinkTick % 2 == 0) {
            this.drawOutlinedString(this.markerText, this.smallFont, 0, yesColor, 1, lineY, 20);
         }

         // Opens the site with the referrer and count appended; openUrl then closes the
         // application.
         if (this.keyDown && this.key == FIRE) {
            this.key = 0;
            this.openUrl("http://www.games.example/wap.php?id=APP_ID&ref=" + Poker.referrer + "&rc=" + Poker.regCount);
         }
      } else {
         yesColor = this.unselectedColor;
      }

      this.drawOutlinedString(this.yesText, this.smallFont, 0, yesColor, textX, lineY, 20);
      lineY += lineHeight;
      int noColor;
      if (this.downloadChoice == 1) {
         noColor = this.selectedColor;
         if (++this.blinkTick % 2 == 0) {
            this.drawOutlinedString(this.markerText, this.smallFont, 0, noColor, 1, lineY, 20);
         }

         if (this.keyDown && this.key == FIRE) {
            this.key = 0;
            this.state = 0;
            this.downloadChoice = 0;
         }
      } else {
         noColor = this.unselectedColor;
      }

      this.drawOutlinedString(this.noText, this.smallFont, 0, noColor, textX, lineY, 20);
      this.drawBackButton();
      if (this.keyDown && this.key == -7) {
         this.key = 0;
         this.state = 0;
         this.downloadChoice = 0;
      }
   }

   // the entered code must match the key digits combined with the device id
   final void checkRegistered() {
      // Each expected digit is the key digit plus one id digit, modulo 10. For example, key1 = 2
      // with id character '8' at index 11 gives (2 + 8) % 10 = 0. All three must match for
      // registered to be 1.
      int expected1 = (Poker.key1 + Poker.deviceId.charAt(11) - 48) % 10;
      int expected2 = (Poker.key2 + Poker.deviceId.charAt(10) - 48) % 10;
      int expected3 = (Poker.key3 + Poker.deviceId.charAt(9) - 48) % 10;
      if (Poker.code1 == expected1 && Poker.code2 == expected2 && Poker.code3 == expected3) {
         this.registered = 1;
      } else {
         this.registered = 0;
      }
   }

   /**
    * Replaces the three key digits with new random ones mixed with id digits. This invalidates
    * codes derived from the old keys.
    */
   final void regenerateCode() {
      Poker.key1 = (this.randomInt(10) + (Poker.deviceId.charAt(14) - 48)) % 10;
      Poker.key2 = (this.randomInt(10) + (Poker.deviceId.charAt(12) - 48)) % 10;
      Poker.key3 = (this.randomInt(10) + (Poker.deviceId.charAt(13) - 48)) % 10;
   }

   // soft key codes differ between handset makers
   final void determineSoftKeys() {
      // Platform names starting with "No" or "So" use -6 and -7. getProperty is assumed to return
      // at least two characters here.
      String platform = System.getProperty("microedition.platform");
      if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o' || platform.charAt(0) == 'S' && platform.charAt(1) == 'o') {
         this.leftSoftKey = -6;
         this.rightSoftKey = -7;
         return;
      }

      // Zero marks a code not found yet; the fallback in the scan below uses this.
      this.leftSoftKey = 0;
      this.rightSoftKey = 0;

      // A vendor-specific class found by Class.forName selects a fixed pair of codes. Each failed
      // lookup moves to the next probe.
      try {
         Class.forName("com.siemens.mp.lcdui.Image");
         this.leftSoftKey = -1;
         this.rightSoftKey = -4;
      } catch (ClassNotFoundException e) {
         try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // On this platform the soft keys are -21 and -22 if that code's name mentions SOFT;
            // otherwise the positive codes are used.
            if (this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
               this.leftSoftKey = -21;
               this.rightSoftKey = -22;
            } else {
               this.leftSoftKey = 21;
               this.rightSoftKey = 22;
            }
         } catch (ClassNotFoundException e1) {
            // Generic case: codes 21 and -6 are tried by key name, and a later match overwrites an
            // earlier one.
            try {
               if (this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                  this.leftSoftKey = 21;
                  this.rightSoftKey = 22;
               }

               if (this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                  this.leftSoftKey = -6;
                  this.rightSoftKey = -7;
               }
            } catch (Exception e2) {
            }

            // Scans codes -127 to 126 for names containing SOFT. A name containing "1" sets the
            // left key and one containing "2" sets the right, so later matches win. getKeyName may
            // throw for unused codes; each throw fills any still-missing key with -6 or -7.
            for (int keyCode = -127; keyCode < 127; ++keyCode) {
               try {
                  if (this.getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
                     if (this.getKeyName(keyCode).indexOf("1") >= 0) {
                        this.leftSoftKey = keyCode;
                     }

                     if (this.getKeyName(keyCode).indexOf("2") >= 0) {
                        this.rightSoftKey = keyCode;
                     }
                  }
               } catch (Exception e2) {
                  if (this.leftSoftKey == 0) {
                     this.leftSoftKey = -6;
                  }

                  if (this.rightSoftKey == 0) {
                     this.rightSoftKey = -7;
                  }
               }
            }
         }
      }
   }

   /**
    * Taking the absolute value after the remainder gives a value from 0 to bound − 1, since the
    * remainder lies strictly between −bound and bound.
    */
   final int randomInt(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   // Nokia handsets need the application closed before the browser opens
   final void openUrl(String url) {
      // Both branches open the URL and close the application; only the order differs by platform
      // prefix. A missing handler for the URL is printed and the application still exits.
      String platform = System.getProperty("microedition.platform");
      if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o') {
         this.exitApp();

         try {
            midlet.platformRequest(url);
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
         }
      } else {
         try {
            midlet.platformRequest(url);
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
         }

         this.exitApp();
      }
   }

   /**
    * Clears the display, runs the MIDlet's destroy logic and tells the platform it has ended, in
    * that order.
    */
   private final void exitApp() {
      this.display.setCurrent(null);
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
   }
}
