package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.caveman.GameMIDlet;

public final class GameScreen extends Canvas
{
    public static boolean           running          = false;
    public static GameMIDlet        midlet;
    public static byte              screenMode       = 0;
    public static byte              nextScreenMode   = -1;
    public static final int         frameStep        = ScreenSize.width * 3 / 100 * 40 / 80;
    public static int               dialogX;
    public static int               dialogY;
    public static int               dialogHeight;
    public static int               logoX;
    public static int               logoY;
    public static int               logoWidth;
    public static int               logoHeight;
    public static int               introCounter;
    public static long              lastTickMs;
    public static int               introStage       = 0;
    public static byte              gamePhase        = 0;
    public static byte              spinX            = 0;
    public static byte              spinY            = 0;
    public static int               spinAngle        = 0;
    public static byte              nextPhase        = -1;
    public static Image             splashImage;
    public static Image             zedImage;
    public static final int         centerX          = ScreenSize.width >> 1;
    public static final int[]       heartSizes       = new int[]
            {
                    9, 14, 22, 12, 20, 16, 9, 19
            };
    public static final int[]       paddleWidths     = new int[]
            {
                    0x1b00, 0x1500, 0x1e00, 0x1400
            };
    public static final int[]       widePaddleWidths = new int[]
            {
                    0x1c00, 0x1c00, 0x2700, 0x1f00
            };
    public static final int[]       narrowPaddleWidths = new int[]
            {
                    0xb00, 0xb00, 0x1200, 0xa00
            };
    public static final int[]       bodyOffsets      = new int[]
            {
                    0x300, 0x400, 0x500, 0x0
            };
    public static final int[]       tailOffsets      = new int[]
            {
                    0xc00, 0xe00, 0xd00, 0xc00
            };
    public static final int[]       wheelOffsets     = new int[]
            {
                    0x1200, 0x1200, 0x1200, 0x1200
            };
    public static final int[]       padOffsets       = new int[]
            {
                    0x400, 0x400, 0x0, 0x500
            };
    public static final int[]       padHeights       = new int[]
            {
                    0x600, 0x600, 0xc00, 0x600
            };
    public static final int[]       hitOffsets       = new int[]
            {
                    5, 6, 5, 3, 3, 5, 12, 9
            };
    public static final int[]       animFrames       = new int[]
            {
                    10, 17, 24, 16, 33, 26, 22, 16
            };
    public static final int[]       frameByType      = new int[]
            {
                    0, 19, 16, 0, 16, 19, 0, 19, 20, 0, 1, 2
            };
    public static final int[]       spriteSizes      = new int[]
            {
                    5, 5, 4, 5, 5, 5, 7, 4
            };
    public static final int[]       spriteWidths     = new int[]
            {
                    7, 6, 6, 7, 7, 8, 6, 7
            };
    public static final int[]       spriteHeights    = new int[]
            {
                    7, 7, 7, 7, 7, 7, 7, 7
            };
    public static final int[]       hitboxes         = new int[]
            {
                    8, 8, 7, 8, 7, 8, 10, 12
            };
    public static final int[]       palette          = new int[]
            {
                    12421959, 12421959, 12421959, 12421959, 12421959, 12421959, 12421959, 12421959, 12421959,
                    12421959, 15581060, 15581060, 15581060, 15581060, 2694432, 13540713, 13540713, 1318850, 1318850,
                    2694432, 3157547, 3157547, 3157547, 3157547, 3157547, 13672287, 13672287, 13672287, 13672287, 12656923,
                    3029557, 6908526, 3029557, 6908526, 3029557, 1083427, 1083427, 1083427, 1083427, 3029557
            };
    public static final int         groundY          = ScreenSize.height - 93;
    public static final int[]       rowLengths       = new int[]
            {
                    20, 20, 35, 28
            };
    public static final int         endingHeroX      = (ScreenSize.width >> 1) - 13;
    public static final int         endingHeroY      = ScreenSize.height - 10;
    public static final int         titledListHeight = ScreenSize.height - 74;
    public static final int         titledListRows   = titledListHeight / 12 > 5 ? 5 : titledListHeight / 12;
    public static final int         untitledListHeight = ScreenSize.height - 60;
    public static final int         untitledListRows = untitledListHeight / 12 > 5 ? 5 : untitledListHeight / 12;
    public static final int         fullMenuListHeight = ScreenSize.height - 40;
    public static final int         fullMenuListRows = fullMenuListHeight / 12 > 5 ? 5 : fullMenuListHeight / 12;
    public static final int         titledDownArrowY = 55 + titledListHeight + 1;
    public static final int         untitledDownArrowY = 41 + untitledListHeight + 1;
    public static final int         footerY          = ScreenSize.height - 12;
    public static final int         fullMenuDownArrowY = 21 + fullMenuListHeight + 1;
    public static final int         textWidth        = ScreenSize.width - 4;
    public static String[]          menuLabels;
    public static final String[]    buttonLabels     = new String[]
            {
                    "OK", "ACCEPTER", "OK", "OK", "ACEPTAR"
            };
    public static final short[][]   menuItems        = new short[][]
            {
                    {
                            13, 12, 4, 5, 6, 7, 8
                    },
                    {
                            0, 1, 2, 3, 4
                    },
                    {
                            10, 11
                    },
                    {
                            9, 47
                    },
                    {
                            14, 17, 15
                    },
                    {
                            25, 26
                    },
                    {
                            13, 9, 6, 8
                    }
            };
    public static int               menuTop          = 0;
    public static int               menuSel          = 0;
    public static short[]           currentMenu;
    public static byte              menuTitle;
    public static Font              fontBig;
    public static Font              fontSmall;
    public static Font              fontHud;
    public static KeyInput          keyInput;
    public static byte[]            menuIdStack      = new byte[3];
    public static byte[]            softKeyStack     = new byte[3];
    public static byte[]            menuTitleStack   = new byte[3];
    public static byte[]            menuScrollStack  = new byte[3];
    public static final int         loadBarY         = ScreenSize.height - (ScreenSize.height >> 5) - 8;
    public static final int         loadBarWidth     = ScreenSize.width - (ScreenSize.width >> 2) - 4;
    public static final int         loadBarX         = ScreenSize.width - loadBarWidth >> 1;
    public static final int         loadBarInnerWidth = loadBarWidth - 6;
    public static final int         skyHeight        = ScreenSize.height - 96;
    public static final int[]       bgColors         = new int[]
            {
                    8501455, 1752561, 10861055, 10591203, 2883947
            };
    public static Image[]           levelImages;
    public static Image             titleBackground;
    public static Image             menuBackground;
    public static Image             cursorImage;
    public Animation[]              bossSprites;
    public Animation                gemSprite;
    public static Animation         ovniSprite;
    public static Animation         tfSprite;
    public static Animation[]       characterSprites;
    public static int               rowSpacing       = -1;
    public Animation                enemySprite;
    public Animation                dinoSprite;
    public Animation[]              paddleSprites;
    public Animation                pointerSprite;
    public Animation                iconSprite;
    public static Animation         itemSprite;

    // Frame indices into the item sprite sheet
    public static int               frameNumbers     = 0;
    public static int               frameExtraLife   = 15;
    public static int               frameWidePaddle  = 16;
    public static int               frameNarrowPaddle = 17;
    public static int               frameSlowItem    = 18;
    public static int               frameBossItem1   = 19;
    public static int               frameGoalIcon2   = 20;
    public static int               frameCoin        = 21;
    public static int               frameExit        = 22;
    public static int               frameGoalIcon0   = 23;
    public static int               frameSpare       = 24;
    public static int               frameGoalIcon1   = 25;
    public static int               frameBossItem0   = 26;
    public static int               frameBossItem2   = 27;
    public static int               frameGoalIcon3   = 28;
    public static int               frameDouble      = 29;
    public static int               frameTriple      = 30;
    public static int               frameQuadruple   = 31;
    public static int               frameGoalIcon4   = 32;
    public static int               frameBossItem3   = 33;

    public static final int         cellCols         = ScreenSize.width / 14;
    public static final int         cellRows         = ScreenSize.height / 14;
    public static final int         maxCol           = cellCols - 3;
    public static final int         maxRow           = cellRows - 3;
    public static final int         halfMaxCol       = maxCol >> 1;
    public static final int         boardTop         = (ScreenSize.height >> 1) - (ScreenSize.height >> 4);
    public static final int         boardTopAlt      = (ScreenSize.height >> 1) - (ScreenSize.height >> 4);
    public static final int         gapSmall         = ScreenSize.height >> 6;
    public static final int         bottomMargin     = ScreenSize.height - (boardTop + boardTopAlt);
    public static final int         bottomRowY       = ScreenSize.height - 48 - 14;
    public static final int[]       stepCounts       = new int[]
            {
                    5, 6, 8, 10
            };
    public static final int[]       levelTargets     = new int[]
            {
                    3, 8, 15, 24
            };
    public static final int         levelCount       = levelTargets.length;
    public static final int[]       timeLimits       = new int[]
            {
                    15000, 12000, 10000, 8000
            };
    public static int               maxSlots         = 3;
    public static int[]             slotX;
    public static int               curtainOffset;
    public int                      cheatIndex       = 0;
    public char[]                   cheatCode        = new char[]
            {
                    '1', '9', '7', '8'
            };
    public static boolean           cheatOn          = false;
    public static int               outroTimer       = 0;
    public static int               currentSong      = -1;
    public static int               pendingSong      = -1;
    public static long              soundTimer;
    public static int[]             songIds          = new int[]
            {
                    -1, -1, -1, -1, -1
            };
    public static int[]             songLengths      = new int[]
            {
                    37000, 41000, 38000, 32000, 41000
            };
    public static boolean           soundOn;
    public static boolean           loadingScreen    = false;
    public static int               loadStep;
    public static int               loadTotal;
    public boolean                  leftHeld         = false;
    public boolean                  rightHeld        = false;
    public boolean                  paddleAutoMoving = false;
    public int                      paddleX          = 2560;
    public int                      hitFlags         = 0;
    public int                      paddleAnimTime   = 0;
    public int                      paddleWidth      = -1;
    public int                      paddleY          = ScreenSize.height - 2 << 8;
    public static boolean           nextItemOnLeft   = false;
    public static int               coinsCollected   = 0;
    public static int[]             playerSlots;
    public static int[]             effects;
    public static int               itemCountResetTimer = -1;
    public static int               goodItemCount    = 0;
    public static int               badItemCount     = 0;
    public static int               targetX;
    public static int               targetY;
    public static int               level;
    public static int               multiplier       = 1;
    public static int               stageNumber      = 0;
    public static int               totalScore;
    public static int               playScore;
    public static int               lives;
    public int                      spawnTimer;
    public int                      bannerTimer      = -1;
    public int                      powerupTimer     = -1;
    public int                      powerupType      = -1;
    public boolean                  forcedAdvance    = false;
    public boolean                  extraLifeAdvance = false;
    public int[]                    enemies;
    public int[]                    boss;
    public int                      bossWidth;
    public boolean                  bossCarrying     = false;
    public static final byte        tileW            = (byte) (ScreenSize.width / 10);
    public static final byte        tileH            = (byte) (ScreenSize.height / tileW);
    public static final byte        tileCols         = tileW * 10 == ScreenSize.width ? (byte) 10 : (byte) 11;
    public static final byte        tileRows         = (byte) (tileH * tileW == ScreenSize.height ? tileH : tileH + 1);
    public byte[]                   terrainCells;
    public Hero[]                   heroes;
    private int[][]                 traps;
    public static int               stateTimer;
    public static int               ufoX             = 0;
    public static int               ufoY             = 0;
    public static int               heroX            = 0;
    public static int               heroY            = 0;
    public static boolean           bobUp            = true;
    public static byte              softKeyFlags     = 0;
    public static byte              menuId           = 0;
    public static int               menuStackTop     = -1;
    public static int               langIndex        = 0;
    public TextInputScreen          overlay;
    private static final int[]      bossGrabWidths   = new int[]
            {
                    0xa00, 0xa00, 0xa00, 0xa00
            };
    private static final int[]      bossGrabHeights  = new int[]
            {
                    0x500, 0x500, 0x500, 0x500
            };
    private static final int        screenHeight     = ScreenSize.height;
    private static Random           rng              = new Random(System.currentTimeMillis());
    public static int               skyStripeSpread  = 0;
    public static int               skyStripeMaxWidth = 0;
    public static int               skySaturationJitter = 0;
    public static final int         maxSkyStripeSpread = ScreenSize.width / 2 - 30 << 10;
    public boolean                  menuAssetsLoaded = false;
    public boolean                  gameAssetsLoaded = false;
    public static int               maxItems         = 10;
    public static byte              inputLock;
    public static int               shakeTimer       = 0;
    public static int               slideY           = 0;
    public int                      textScroll       = 0;
    private static int              bubbleWidth;
    private static int              bubbleTextWidth  = -1;
    private static final int        bubbleHeight     = ScreenSize.height >> 1;
    private static final int        bubbleUnit       = bubbleHeight >> 5;
    private static final int        bubbleMargin     = bubbleUnit * 4 + 8;
    private static final int        bubbleTextTop    = bubbleUnit * 2 + 4;
    private static final int        arrowTopY        = bubbleUnit + 4;
    private static final int        arrowBottomY     = bubbleHeight - 4 - bubbleUnit;
    private static final int        bubbleTextHeight = bubbleHeight - bubbleMargin;
    public boolean                  textScrolls;
    public int                      textLinesVisible;
    public short[][]                wrappedText;
    private static int              maxTextScroll;
    private static int              textIconY;
    public int                      textIndex;
    public int                      lastFrame        = 0;
    public static final int         panelX           = ScreenSize.width >> 5;
    public static final int         panelGap         = ScreenSize.width >> 4;
    public static final int         textX            = panelX + panelGap;
    public static final int         panelWidth       = ScreenSize.width - panelX * 2;
    public static final int         resultsTextWidth = ScreenSize.width - textX * 2;
    public static int               podiumStepHeight = ScreenSize.width >> 5;
    public static int               podiumHeight     = podiumStepHeight * 2;
    public static int               playerHeight;
    public static int               infoHeight;
    public static int               infoY;
    public static int               coinRowMidY      = 18;
    public static int               timeRowMidY      = 30;
    public static int               resultsRuleY     = 42;
    public static int               panelRight       = panelX + panelWidth - panelGap;
    public static final int         footerHeight     = ScreenSize.height / 6;
    public static final int         footerY2         = (ScreenSize.height >> 1) - (footerHeight >> 1);
    public static int               boardWidth       = ScreenSize.width >> 1;
    public static int               menuSpan         = panelWidth * 40 / 100;
    private int                     scrollNone       = -1;
    private int                     scrollUp         = 1;
    private int                     scrollDown       = 2;
    private int                     scrollDir        = scrollNone;
    public static int               bossStep         = -1;
    public static final int[]       scoreValues      = new int[]
            {
                    200, 500, 700, 1000
            };
    public static int               tallyCount;
    public static int[]             scoreParts;
    public static long              nowMs;
    public static long              playMs;
    public int                      frameAccum;
    public static String[]          strings;
    public static TextInputScreen.ScoreEntry[] rankingEntries;
    public static int               playerRank;

    public GameScreen(GameMIDlet gameMidlet)
    {
        midlet = gameMidlet;
        setFullscreen(true);
    }

    private void setFullscreen(boolean fullscreen)
    {
        super.setFullScreenMode(fullscreen);
    }

    private static void loadSplashImages()
    {
        splashImage = Resources.getInstance().loadImage("playw.png");
        logoWidth = splashImage.getWidth();
        logoHeight = splashImage.getHeight();
        logoX = (ScreenSize.width >> 1) - (logoWidth >> 1);
        logoY = (ScreenSize.height >> 1) - (logoHeight >> 1);
        zedImage = Resources.getInstance().loadImage("zed.png");
        dialogHeight = zedImage.getHeight();
        dialogX = (ScreenSize.width >> 1) - 29;
        dialogY = (ScreenSize.height >> 1) - (dialogHeight >> 1);
    }

    /** Draws the loading progress bar. */
    private static void drawLoadingBar(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(loadBarX, loadBarY, loadBarWidth, 8);
        graphics.setColor(0xffff00);
        graphics.drawRect(loadBarX + 1, loadBarY + 1, loadBarWidth - 3, 5);
        int width = loadStep > loadTotal ? loadTotal : loadStep;
        graphics.fillRect(loadBarX + 3, loadBarY + 3, width * (loadBarInnerWidth / loadTotal), 2);
    }

    private void unloadMenuAssets()
    {
        if (menuAssetsLoaded)
        {
            levelImages[levelCount] = null;
            menuBackground = null;
            cursorImage = null;
            System.gc();
            menuAssetsLoaded = false;
        }
    }

    private void updateBossGrab(Body[] bodies, Hero hero)
    {
        if (boss == null)
        {
            return;
        }
        if (boss[2] == 5)
        {
            return;
        }
        for (int i = 0; i < heroes.length; i++)
        {
            if (heroes[i].grabbed != -1)
            {
                if (boss[2] == 4)
                {
                    boss[2] = 2;
                    heroes[i].bodies[heroes[i].grabbed].movable = true;
                    heroes[i].grabbed = -1;
                    clearVelocity(heroes[i].bodies);
                    int angle = randomRange(45, 135);
                    for (int k = 0; k < heroes[i].bodies.length; k++)
                    {
                        heroes[i].bodies[k].addX(-Hero.sin(angle) * screenHeight >> 10);
                        heroes[i].bodies[k].addY(-Hero.cos(angle) * screenHeight >> 10);
                    }
                }
                return;
            }
        }
        for (int l = 0; l < 4; l++)
        {
            int j = -1;
            switch (l)
            {
                case 0:
                j = 0;
                break;

                case 1:
                j = 3;
                break;

                case 2:
                j = 6;
                break;

                case 3:
                j = 7;
                break;
            }
            int bx = bodies[j].x;
            int left = boss[0] - (bossGrabWidths[level] >> 1);
            int by = bodies[j].y;
            int right = left + bossGrabWidths[level];
            int top = boss[1] - bossGrabHeights[level];
            int side = top + bossGrabHeights[level];
            if (by < top || by > side || bx < left || bx > right)
            {
                continue;
            }
            bodies[j].movable = false;
            bodies[j].x = boss[0];
            bodies[j].y = top;
            hero.grabbed = j;
            bossCarrying = true;
            boss[3] = 0;
            return;
        }
    }

    private void matchCheatChar(char c)
    {
        if (c == cheatCode[cheatIndex])
        {
            if (++cheatIndex == cheatCode.length)
            {
                cheatOn = true;
                cheatIndex = 0;
            }
        }
        else
        {
            cheatIndex = 0;
        }
    }

    private static void loadSongs()
    {
        GameScreen.songIds[0] = SoundPlayer.get().load("m.mid");
        GameScreen.songIds[1] = SoundPlayer.get().load("m1.mid");
        GameScreen.songIds[2] = SoundPlayer.get().load("m2.mid");
        GameScreen.songIds[3] = SoundPlayer.get().load("m3.mid");
        GameScreen.songIds[4] = SoundPlayer.get().load("m4.mid");
    }

    private static void playSong(int song)
    {
        if (soundTimer > songLengths[level])
        {
            currentSong = -1;
        }
        if (!soundOn)
        {
            SoundPlayer.get().stop();
            soundTimer = 0L;
            return;
        }
        if (currentSong != song || soundTimer == 0L && soundOn)
        {
            SoundPlayer.get().stop();
            SoundPlayer.get().play(songIds[song], false);
            soundTimer = 0L;
            currentSong = song;
        }
        if (soundOn)
        {
            soundTimer += 40L;
        }
        System.out.println("sound:" + soundTimer + " Total:[" + songLengths[level] + "]");
    }

    private static void clearVelocity(Body[] bodies)
    {
        for (int i = 0; i < bodies.length; i++)
        {
            bodies[i].forceX = 0;
            bodies[i].forceY = 0;
            bodies[i].prevY = bodies[i].y;
            bodies[i].prevX = bodies[i].x;
        }
    }

    private static void clearHorizontalVelocity(Body[] bodies)
    {
        for (int i = 0; i < bodies.length; i++)
        {
            bodies[i].forceX = 0;
            bodies[i].forceY = 0;
            bodies[i].prevX = bodies[i].x;
        }
    }

    private void updateFlyer(Body[] bodies, Hero hero)
    {
        boolean flag6 = false;
        boolean flag3 = false;
        boolean flag4 = false;
        int angle = 270;
        int gridLevel = level;
        int cx = bodies[1].x + bodies[2].x + bodies[4].x + bodies[5].x >> 2;
        int cy = bodies[1].y + bodies[2].y + bodies[4].y + bodies[5].y >> 2;
        int cr = hero.radius();
        if (cy > ScreenSize.height << 8 && hero.isInPlay())
        {
            hero.dropOut();
            boolean flag5 = true;
            for (int heroIdx = 0; heroIdx < heroes.length; heroIdx++)
            {
                if (heroes[heroIdx].alive && heroes[heroIdx].isInPlay())
                {
                    flag5 = false;
                    break;
                }
            }
            if (flag5)
            {
                lives--;
                playScore = 0;
                saveProgress();
                bannerTimer = 0;
                spawnTimer = 0;
                resetLevel();
                if (lives == 0)
                {
                    if (GameMIDlet.openRecord("s") != null)
                    {
                        GameMIDlet.deleteRecord("s");
                    }
                    gamePhase = 9;
                    stateTimer = 0;
                }
            }
        }
        for (int i = 0; i < bodies.length; i++)
        {
            if (i == 1 || i == 2 || i == 4 || i == 5)
            {
                if (bodies[i].x < 0)
                {
                    flag4 = true;
                }
                else if (bodies[i].x > ScreenSize.width << 8)
                {
                    flag3 = true;
                }
            }
        }
        int l3;
        if (hero.isInPlay())
        {
            int k = cx - cr;
            int l = paddleX + bodyOffsets[gridLevel] + tailOffsets[gridLevel];
            int i1 = cx + cr;
            int j1 = l + paddleWidth;
            int k2 = cy - cr;
            int l2 = paddleY - padOffsets[gridLevel] - padHeights[gridLevel];
            int i3 = cy + cr;
            int j3 = l2 + padHeights[gridLevel];
            if (i3 >= l2 && k2 <= j3 && i1 >= l && k <= j1)
            {
                // Bounce angle depends on which quarter of the paddle was hit
                if (cx < l + (paddleWidth >> 2))
                {
                    angle -= 40;
                }
                else if (cx < l + (paddleWidth >> 1))
                {
                    angle -= 20;
                }
                else if (cx < l + (paddleWidth >> 1) + (paddleWidth >> 2))
                {
                    angle += 20;
                }
                else
                {
                    angle += 40;
                }
                flag6 = true;
                hitFlags |= 4;
                paddleAnimTime = 0;
            }
            l3 = (powerupType == 2 ? 107 : 160) + stageNumber;
            if (flag6)
            {
                clearVelocity(bodies);
                for (int p = 0; p < hero.bodies.length; p++)
                {
                    if (p == 7)
                    {
                        hero.bodies[p].addX(-Hero.sin(angle - 25) * (l3 - l3 / 3) >> 10);
                        hero.bodies[p].addY(-Hero.cos(angle - 25) * (l3 - l3 / 3) >> 10);
                    }
                    else
                    {
                        hero.bodies[p].addX(-Hero.sin(angle) * l3 >> 10);
                        hero.bodies[p].addY(-Hero.cos(angle) * l3 >> 10);
                    }
                }
                return;
            }
            l3 = powerupType == 2 ? 27 : 40;
        }
        else
        {
            l3 = 10;
            for (int i = 0; i < bodies.length; i++)
            {
                if (bodies[i].y > ScreenSize.height << 8)
                {
                    bodies[i].y = ScreenSize.height << 8;
                }
            }
        }
        if (flag3)
        {
            clearHorizontalVelocity(bodies);
            for (int i = 0; i < hero.bodies.length; i++)
            {
                if (i == 7)
                {
                    hero.bodies[i].addX(l3 - l3 / 3);
                }
                else
                {
                    hero.bodies[i].addX(l3);
                }
            }
        }
        if (flag4)
        {
            clearHorizontalVelocity(bodies);
            for (int i = 0; i < hero.bodies.length; i++)
            {
                if (i == 7)
                {
                    hero.bodies[i].addX(-(l3 - l3 / 3));
                }
                else
                {
                    hero.bodies[i].addX(-l3);
                }
            }
        }
    }

    private boolean checkTrapHit(Hero hero)
    {
        int cx = hero.bodies[1].x + hero.bodies[2].x + hero.bodies[4].x + hero.bodies[5].x >> 2;
        int cy = hero.bodies[1].y + hero.bodies[2].y + hero.bodies[4].y + hero.bodies[5].y >> 2;
        int l = hero.radius();
        for (int j2 = 0; j2 < traps.length; j2++)
        {
            if (traps[j2][5] == 0)
            {
                continue;
            }
            int j = traps[j2][0];
            int k = traps[j2][1];
            if (cy + l >= k && cy - l <= k + 3328 && cx + l >= j && cx - l <= j + 1536)
            {
                clearVelocity(hero.bodies);
                int i = traps[j2][2];
                if (powerupType == 2)
                {
                    i -= i / 3;
                }
                for (int k2 = 0; k2 < hero.bodies.length; k2++)
                {
                    if (k2 == 7)
                    {
                        hero.bodies[k2].addX(-Hero.sin(traps[j2][3] - 30) * (i + (traps[j2][2] >> 2)) >> 10);
                        hero.bodies[k2].addY(-Hero.cos(traps[j2][3] - 30) * (i + (traps[j2][2] >> 2)) >> 10);
                    }
                    else
                    {
                        hero.bodies[k2].addX(-Hero.sin(traps[j2][3]) * i >> 10);
                        hero.bodies[k2].addY(-Hero.cos(traps[j2][3]) * i >> 10);
                    }
                }
                traps[j2][5] = 0;
                traps[j2][6] = 0;
                return true;
            }
        }
        return false;
    }

    /** Places an item slot on a free random grid cell (or the fixed boss cell). */
    private static void placeItem(int slot, boolean isBoss)
    {
        int cx = -1;
        int cy = -1;
        boolean placed = false;
        while (!placed)
        {
            placed = true;
            if (isBoss)
            {
                cx = maxCol;
                nextItemOnLeft = true;
            }
            else if (!nextItemOnLeft)
            {
                cx = randomRange(halfMaxCol + 1, maxCol);
                nextItemOnLeft = true;
            }
            else
            {
                cx = randomRange(1, halfMaxCol);
                nextItemOnLeft = false;
            }
            if (isBoss)
            {
                cy = 1;
            }
            else
            {
                cy = randomRange(0, maxRow);
                if (cx == maxCol && cy == 1)
                {
                    placed = false;
                    continue;
                }
            }
            cx = cx * 14 << 8;
            cy = (cy + 1) * 14 << 8;
            if (cy < 0x1500 || cy > (ScreenSize.height << 8) - wheelOffsets[level])
            {
                placed = false;
                continue;
            }
            for (int k = 0; k < playerSlots.length; k += 7)
            {
                if (playerSlots[k + 0] == cx && playerSlots[k + 1] == cy && playerSlots[k + 3] == 1)
                {
                    placed = false;
                    break;
                }
            }
        }
        playerSlots[slot + 0] = cx;
        playerSlots[slot + 1] = cy;
        playerSlots[slot + 3] = 1;
        playerSlots[slot + 4] = 0;
        playerSlots[slot + 5] = -1;
        playerSlots[slot + 6] = 0;
    }

    private static void addEffect(int type, int x, int y)
    {
        for (int i = 0; i < effects.length; i += 4)
        {
            if (effects[i + 2] != -1)
            {
                continue;
            }
            effects[i + 2] = type;
            effects[i + 0] = x;
            effects[i + 1] = y;
            effects[i + 3] = 0;
            return;
        }
    }

    private static int randomRange(int min, int max)
    {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    private static int hsvToRgb(int h, int s, int v)
    {
        int[] rgb = new int[3];
        if (s == 0)
        {
            rgb[0] = v * 255 / 100;
            rgb[1] = v * 255 / 100;
            rgb[2] = v * 255 / 100;
        }
        else
        {
            if (h == 360)
            {
                h = 0;
            }
            int hi = h / 60 * 100;
            int f = h * 100 / 60 - hi;
            int p = v * (100 - s) / 100;
            int q = (100 - s * f / 100) * v / 100;
            int t = (100 - s * (100 - f) / 100) * v / 100;
            switch (hi / 100)
            {
                case 0:
                rgb[0] = v * 255 / 100;
                rgb[1] = t * 255 / 100;
                rgb[2] = p * 255 / 100;
                break;

                case 1:
                rgb[0] = q * 255 / 100;
                rgb[1] = v * 255 / 100;
                rgb[2] = p * 255 / 100;
                break;

                case 2:
                rgb[0] = p * 255 / 100;
                rgb[1] = v * 255 / 100;
                rgb[2] = t * 255 / 100;
                break;

                case 3:
                rgb[0] = p * 255 / 100;
                rgb[1] = q * 255 / 100;
                rgb[2] = v * 255 / 100;
                break;

                case 4:
                rgb[0] = t * 255 / 100;
                rgb[1] = p * 255 / 100;
                rgb[2] = v * 255 / 100;
                break;

                case 5:
                rgb[0] = v * 255 / 100;
                rgb[1] = p * 255 / 100;
                rgb[2] = q * 255 / 100;
                break;
            }
        }
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    private static void drawSky(Graphics graphics, int x, int y)
    {
        skyStripeSpread += 400;
        if (skyStripeSpread > maxSkyStripeSpread)
        {
            skyStripeSpread = maxSkyStripeSpread;
        }
        skyStripeMaxWidth += 400;
        if (skyStripeMaxWidth > 10240)
        {
            skyStripeMaxWidth = 10240;
        }
        skySaturationJitter += 600;
        if (skySaturationJitter > 102400)
        {
            skySaturationJitter = 102400;
        }
        int sat = 50 + (randomRange(-skySaturationJitter, skySaturationJitter) >> 10);
        graphics.setColor(hsvToRgb(193, sat < 0 ? 0 : sat > 100 ? 100 : sat, 100));

        graphics.fillRect(0, y, ScreenSize.width, ScreenSize.height);

        for (int i = 0; i < 6; i++)
        {
            sat = 50 + (randomRange(-skySaturationJitter, skySaturationJitter) >> 10);
            int brightness = randomRange(90, 100);
            graphics.setColor(hsvToRgb(193, sat < 0 ? 0 : sat > 100 ? 100 : sat, brightness));
            int offset = randomRange(0, skyStripeSpread);
            int width = randomRange(1, skyStripeMaxWidth) >> 10;
            graphics.fillRect(x + (offset >> 10), 0, width, ScreenSize.height);
        }

        for (int i = 0; i < 6; i++)
        {
            sat = 50 + (randomRange(-skySaturationJitter, skySaturationJitter) >> 10);
            int brightness = randomRange(90, 100);
            graphics.setColor(hsvToRgb(193, sat < 0 ? 0 : sat > 100 ? 100 : sat, brightness));

            int offset = randomRange(0, skyStripeSpread);
            int width = randomRange(1, skyStripeMaxWidth) >> 10;
            graphics.fillRect(x + ScreenSize.width - (offset >> 10), 0, width, ScreenSize.height);
        }
    }

    private void startResultsTransition()
    {
        generateTerrain(true);
        screenMode = 5;
        nextPhase = 0;
        nextScreenMode = 6;
    }

    private void startHeartSequence(int x, int y)
    {
        int i = 0;
        while (enemies[i + 2] != 0)
        {
            i += 6;
        }
        enemies[i + 2] = 5;
        enemies[i + 0] = x;
        enemies[i + 1] = y;
        gamePhase = 12;
        stateTimer = 0;
        playerSlots[3] = 0;
    }

    private void awardExtraLife()
    {
        lives++;
        if (hasFreeSlot())
        {
            boolean flag = false;
            for (int j = 0; j < enemies.length; j += 6)
            {
                if (enemies[j + 2] == 1 || enemies[j + 2] == 2)
                {
                    flag = true;
                    break;
                }
            }

            if (!flag)
            {
                extraLifeAdvance = true;
            }
            spawnCharacter();
        }
    }

    private void checkItemPickup(Hero hero)
    {
        int cx = hero.bodies[1].x + hero.bodies[2].x + hero.bodies[4].x + hero.bodies[5].x >> 2;
        int cy = hero.bodies[1].y + hero.bodies[2].y + hero.bodies[4].y + hero.bodies[5].y >> 2;
        int l = hero.radius();
        for (int k2 = 0; k2 < playerSlots.length; k2 += 7)
        {
            if (playerSlots[k2 + 3] == 0)
            {
                continue;
            }
            int k = 0xb00;
            int j = 0xb00;
            if (playerSlots[k2 + 2] == -2)
            {
                j = heartSizes[level << 1] << 8;
                k = heartSizes[(level << 1) + 1] << 8;
            }
            int j2 = cx - l;
            int l2 = playerSlots[k2 + 0];
            int i2 = cx + l;
            int i3 = playerSlots[k2 + 0] + j;
            int j3 = cy - l;
            int k3 = playerSlots[k2 + 1];
            int l3 = cy + l;
            int i4 = playerSlots[k2 + 1] + k;
            if (l3 < k3 || j3 > i4 || i2 < l2 || j2 > i3)
            {
                continue;
            }
            if (k2 == 0)
            {
                if (playerSlots[2] == -2)
                {
                    startHeartSequence(cx >> 8, cy >> 8);
                    continue;
                }
                if (playerSlots[2] == -1)
                {
                    gamePhase = 10;
                    resetLevel();
                    playerSlots[3] = 0;
                    for (int j4 = 0; j4 < enemies.length; j4 += 6)
                    {
                        if (enemies[j4 + 2] == 2)
                        {
                            enemies[j4 + 2] = 3;
                            enemies[j4 + 3] = 0;
                        }
                    }
                    stateTimer = 0;
                    continue;
                }
                if (playerSlots[2] + 1 == stepCounts[level])
                {
                    targetX = playerSlots[k2 + 0];
                    targetY = playerSlots[k2 + 1];
                    if (levelTargets[level] == stageNumber % 25)
                    {
                        playerSlots[2] = -2;
                        placeItem(0, true);
                    }
                    else
                    {
                        playerSlots[2] = -1;
                        placeItem(0, false);
                    }
                    playerSlots[4] = 0;
                    playerSlots[k2 + 3] = 0;
                    continue;
                }
                targetX = playerSlots[k2 + 0];
                targetY = playerSlots[k2 + 1];
                shakeTimer = 11;
                placeItem(k2, false);
                playerSlots[2]++;
                playerSlots[4] = 0;
                playerSlots[k2 + 3] = 0;
                continue;
            }
            switch (playerSlots[k2 + 2])
            {
                case 0:
                {
                    playerSlots[k2 + 2] = 10;
                    playerSlots[k2 + 4] = 0;
                    clearVelocity(hero.bodies);
                    int r = randomRange(0, 90);
                    int a = r < 0 ? r * -1 : r;
                    a += 225;
                    hero.bodies[1].addX((int) (-Hero.sin(a) * 200L) >> 10);
                    hero.bodies[2].addX((int) (-Hero.sin(a) * 200L) >> 10);
                    hero.bodies[4].addX((int) (-Hero.sin(a) * 200L) >> 10);
                    hero.bodies[5].addX((int) (-Hero.sin(a) * 200L) >> 10);
                    hero.bodies[1].addY((int) (-Hero.cos(a) * 200L) >> 10);
                    hero.bodies[2].addY((int) (-Hero.cos(a) * 200L) >> 10);
                    hero.bodies[4].addY((int) (-Hero.cos(a) * 200L) >> 10);
                    hero.bodies[5].addY((int) (-Hero.cos(a) * 200L) >> 10);
                    break;
                }

                case 1:
                coinsCollected++;
                playerSlots[k2 + 3] = 0;
                playScore += 10 * multiplier;
                addEffect(10 * (multiplier + 1), playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                break;

                case 2:
                playerSlots[k2 + 3] = 0;
                powerupTimer = 0;
                powerupType = 2;
                addEffect(2, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                break;

                case 3:
                playerSlots[k2 + 3] = 0;
                paddleWidth = widePaddleWidths[level];
                powerupTimer = 0;
                powerupType = 3;
                addEffect(3, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                break;

                case 4:
                playerSlots[k2 + 3] = 0;
                awardExtraLife();
                addEffect(4, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                break;

                case 5:
                playerSlots[k2 + 3] = 0;
                if (multiplier < 2)
                {
                    addEffect(5, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                    multiplier = 2;
                    powerupTimer = 0;
                    powerupType = 5;
                }
                break;

                case 6:
                playerSlots[k2 + 3] = 0;
                if (multiplier < 3)
                {
                    addEffect(6, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                    multiplier = 3;
                    powerupTimer = 0;
                    powerupType = 6;
                }
                break;

                case 7:
                playerSlots[k2 + 3] = 0;
                if (multiplier < 4)
                {
                    addEffect(7, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                    multiplier = 4;
                    powerupTimer = 0;
                    powerupType = 7;
                }
                break;

                case 9:
                {
                    playerSlots[k2 + 3] = 0;
                    addEffect(9, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                    boolean flag1 = false;
                    for (int k4 = 0; k4 < enemies.length; k4 += 6)
                    {
                        if (enemies[k4 + 2] != 0)
                        {
                            if (enemies[k4 + 4] == maxSlots - 2)
                            {
                                enemies[k4 + 2] = 3;
                                flag1 = true;
                            }
                            else
                            {
                                enemies[k4 + 2] = 1;
                                enemies[k4 + 4]++;
                            }
                        }
                    }
                    spawnCharacter();
                    if (!flag1)
                    {
                        forcedAdvance = true;
                    }
                    break;
                }

                case 11:
                playerSlots[k2 + 3] = 0;
                paddleWidth = narrowPaddleWidths[level];
                powerupTimer = 0;
                powerupType = 11;
                addEffect(11, playerSlots[k2 + 0] >> 8, playerSlots[k2 + 1] >> 8);
                break;
            }
        }
    }

    private void updateHeroes()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            if (!heroes[i].alive)
            {
                continue;
            }
            if (heroes[i].grabbed != -1)
            {
                heroes[i].bodies[heroes[i].grabbed].shift(bossStep);
            }
            heroes[i].integrate();
            heroes[i].applyConstraints();
            if (heroes[i].isInPlay())
            {
                heroes[i].stepInPlay();
            }
            else
            {
                heroes[i].stepOutOfPlay();
            }
            if (heroes[i].grabbed == -1)
            {
                checkItemPickup(heroes[i]);
                checkTrapHit(heroes[i]);
            }
            updateBossGrab(heroes[i].bodies, heroes[i]);
            updateFlyer(heroes[i].bodies, heroes[i]);
        }
    }

    private void loadMenuAssets()
    {
        level = levelCount;
        if (!menuAssetsLoaded)
        {
            String[] resourceNames = new String[]
                    {
                            "bmenu.png", "l.png", "cS.png", "fm.nfont"
                    };
            Resources.getInstance().preload(resourceNames);

            loadStep++;

            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                levelImages[levelCount] = Resources.getInstance().loadImage("bmenu.png");
            }

            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                fontBig = Font.load(Resources.getInstance().loadBytes("fm.nfont"));
                Resources.getInstance().release("fm.nfont");
            }

            loadStep++;
            loadStep++;

            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                menuBackground = Resources.getInstance().loadImage("l.png");
                Resources.getInstance().release("l.png");
            }

            loadStep++;

            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                cursorImage = Resources.getInstance().loadImage("cS.png");
                Resources.getInstance().release("cS.png");
            }

            loadStep++;
            menuAssetsLoaded = true;
        }
        else
        {
            loadStep = loadTotal;
            loadingScreen = false;
        }
        Resources.getInstance().flush();
    }

    private void initLevelAssets()
    {
        loadStep++;

        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            fontBig = Font.load(Resources.getInstance().loadBytes("fm.nfont"));
        }

        loadStep++;

        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
        }
        loadStep++;

        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            loadSongs();
        }
    }

    private void allocateArrays()
    {
        bossSprites = new Animation[levelCount];

        characterSprites = new Animation[levelCount];

        paddleSprites = new Animation[levelCount];

        levelImages = new Image[5];

        playerSlots = new int[28];

        effects = new int[16];
    }

    private static void saveProgress()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeInt(stageNumber);
            dos.writeInt(lives);
            dos.writeLong(playMs);
            dos.writeInt(totalScore);
            GameMIDlet.writeRecord("s", baos);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void readProgress(DataInputStream dis)
    {
        try
        {
            stageNumber = dis.readInt();
            dis.readInt();
            dis.readLong();
            totalScore = dis.readInt();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void loadProgress()
    {
        try
        {
            DataInputStream dis;
            stageNumber = (dis = GameMIDlet.openRecord("s")).readInt();
            int index = stageNumber;
            do
            {
                if (index <= levelTargets[levelTargets.length - 1])
                {
                    break;
                }
                index = index - levelTargets[levelTargets.length - 1] - 1;
            }
            while (true);
            for (int i = 0; i < levelCount; i++)
            {
                if (index <= levelTargets[i])
                {
                    level = i;
                    break;
                }
            }
            lives = dis.readInt();
            playMs = dis.readLong();
            totalScore = dis.readInt();
            dis.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void computeMaxSlots()
    {
        int j = characterSprites[level].getFrameWidth(animFrames[level * 2 + 0]);
        int k = characterSprites[level].getFrameWidth(animFrames[level * 2 + 1]);
        rowSpacing = j > k ? j : k;
        rowSpacing += rowSpacing / 10;
        maxSlots = 2;
        if (rowSpacing * maxSlots > rowLengths[level] + rowSpacing)
        {
            maxSlots = 2;
        }
        slotX = new int[maxSlots];
        int i = rowLengths[level] / maxSlots;
        for (int l = 0; l < maxSlots; l++)
        {
            slotX[l] = i * (l + 1) + rowLengths[level] % maxSlots;
        }
        maxSlots++;
    }

    /**
     * Loads the current level's character, platform, background and boss
     * assets, then the shared in-game sprites and fonts unless they are
     * already loaded.
     */
    private void loadLevelSprites()
    {
        slideY = 0;
        loadStep++;
        int lvl = level;

        Resources.getInstance().preload(new String[]
                {
                        "c" + lvl + ".aej",
                        "plt" + lvl + ".aej",
                        "b" + level + ".png",
                        "b" + lvl + ".ajo"
                });

        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            characterSprites[lvl] = new Animation(Resources.getInstance().loadBytes("c" + lvl + ".aej"), null, false, 2500);
            computeMaxSlots();
            Resources.getInstance().release("c" + lvl + ".aej");
        }
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            paddleSprites[lvl] = new Animation(Resources.getInstance().loadBytes("plt" + lvl + ".aej"), null, false, 2500);
        }
        loadStep++;
        Resources.getInstance().release("plt" + lvl + ".aej");
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            levelImages[lvl] = Resources.getInstance().loadImage("b" + level + ".png");
            Resources.getInstance().release("b" + level + ".png");
        }

        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            bossSprites[lvl] = new Animation(Resources.getInstance().loadBytes("b" + lvl + ".ajo"));
            Resources.getInstance().release("b" + lvl + ".ajo");
        }
        loadStep++;
        if (!gameAssetsLoaded)
        {
            Resources.getInstance().preload(new String[]
                    {
                            "bumper.aej", "ad.aej", "b.aej", "g.aej", "i.png", "a.aej", "fi.nfont", "oI.ajo", "c.aej", "fb.aej", "Items.ajo"
                    });
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                gemSprite = new Animation(Resources.getInstance().loadBytes("ad.ajo"));
                Resources.getInstance().release("ad.ajo");
            }

            loadStep++;
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                titleBackground = Resources.getInstance().loadImage("i.png");
                Resources.getInstance().release("i.aej");
            }
            loadStep++;
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                dinoSprite = new Animation(Resources.getInstance().loadBytes("b.aej"), null, false, 225);
                Resources.getInstance().release("b.aej");
            }
            loadStep++;
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                iconSprite = new Animation(Resources.getInstance().loadBytes("oI.ajo"));
                Resources.getInstance().release("oI.ajo");
            }
            loadStep++;
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                pointerSprite = new Animation(Resources.getInstance().loadBytes("a.aej"), null, false, 225);
                Resources.getInstance().release("a.aej");
            }
            loadStep++;
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                enemySprite = new Animation(Resources.getInstance().loadBytes("bumper.aej"), null, false, 156);
                Resources.getInstance().release("bumper.aej");
            }
            loadStep++;
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                fontHud = Font.load(Resources.getInstance().loadBytes("fi.nfont"));
                Resources.getInstance().release("fi.aej");
            }
            loadStep++;
            if (loadingScreen)
            {
                repaint();
                serviceRepaints();
                itemSprite = new Animation(Resources.getInstance().loadBytes("items.ajo"));
                Resources.getInstance().release("items.ajo");
            }
            loadStep++;
            fontSmall = fontBig;
            gameAssetsLoaded = true;
        }
        else
        {
            loadingScreen = false;
            loadStep = loadTotal;
        }
        Resources.getInstance().flush();
    }

    /**
     * Loads the ovni/tf sprites used by the ending sequence.
     */
    private void loadEndingSprites()
    {
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            ovniSprite = new Animation(Resources.getInstance().loadBytes("ovni.aej"), null, false, -1);
        }
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            tfSprite = new Animation(Resources.getInstance().loadBytes("tf.aej"), null, false, -1);
        }
    }

    /**
     * Loads character, palette, background image, traps and boss sprites for
     * the current level and resets the level state.
     */
    private void loadCharacterSprites()
    {
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            characterSprites[level] = new Animation(Resources.getInstance().loadBytes("c" + level + ".aej"), null, false, 2500);
            computeMaxSlots();
        }
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            paddleSprites[level] = new Animation(Resources.getInstance().loadBytes("plt" + level + ".aej"), null, false, 2500);
        }
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            levelImages[level] = Resources.getInstance().loadImage("b" + level + ".png");
        }
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            loadTraps(stageNumber % 25 + ".dat");
        }
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            resetLevel();
        }
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            bossSprites[level] = new Animation(Resources.getInstance().loadBytes("b" + level + ".ajo"));
        }
        loadStep++;
        if (loadingScreen)
        {
            repaint();
            serviceRepaints();
            initBossArea();
        }
        paddleX = -(bodyOffsets[level] * 2 + tailOffsets[level] + paddleWidth);
        initBoss();
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].alive = false;
        }
    }

    /**
     * Drops references to the level-specific and shared in-game assets and
     * clears gameAssetsLoaded for the next load.
     */
    private void unloadLevelSprites()
    {
        if (gameAssetsLoaded)
        {
            fontSmall = null;
            characterSprites[level] = null;
            this.paddleSprites[level] = null;
            this.enemySprite = null;
            this.dinoSprite = null;
            this.gemSprite = null;
            this.pointerSprite = null;
            levelImages[level] = null;
            titleBackground = null;
            this.bossSprites[level] = null;
            fontHud = null;
            iconSprite = null;
            gameAssetsLoaded = false;
        }
    }

    /**
     * Releases the previous level's assets and sleeps briefly after asking
     * the GC to reclaim them.
     */
    private void unloadAfterLevel()
    {
        characterSprites[level - 1] = null;
        bossSprites[level - 1] = null;
        levelImages[level - 1] = null;
        paddleSprites[level - 1] = null;
        System.gc();
        try
        {
            Thread.sleep(20L);
        }
        catch (Exception exception)
        {
        }
    }

    private static short[] buildMenuItems()
    {
        short[] items = new short[maxItems];
        int n = 0;
        if (GameMIDlet.openRecord("s") != null)
        {
            items[n++] = 13;
        }

        items[n++] = 12;
        items[n++] = 9;
        if (GameMIDlet.hasRanking)
        {
            items[n++] = 4;
        }
        if (GameMIDlet.hasMoreGames)
        {
            items[n++] = 5;
        }
        items[n++] = 6;
        items[n++] = 7;
        items[n++] = 8;
        short[] trimmed = new short[n];
        for (int i = 0; i < n; i++)
        {
            trimmed[i] = items[i];
        }
        return trimmed;
    }

    public static void setScreen(byte menuCode, byte modeCode, byte actionCode)
    {
        if ((modeCode & 4) == 4)
        {
            menuStackTop++;
            menuIdStack[menuStackTop] = menuId;
            softKeyStack[menuStackTop] = softKeyFlags;
            menuTitleStack[menuStackTop] = menuTitle;
            menuScrollStack[menuStackTop] = (byte) (menuTop << 4);
            menuScrollStack[menuStackTop] = (byte) (menuScrollStack[menuStackTop] | menuSel & 15);
        }
        menuSel = 0;
        menuTop = 0;
        menuId = menuCode;
        menuTitle = actionCode;
        currentMenu = menuCode == 0 ? buildMenuItems() : menuItems[menuCode];
        softKeyFlags = modeCode;
    }

    private static String replaceAll(String text, String find, String replacement)
    {
        if (text.length() == 0)
        {
            return text;
        }
        int n = find.length();
        if (n == 0)
        {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int idx;
        while ((idx = text.indexOf(find)) != -1)
        {
            if (idx != 0)
            {
                sb.append(text.substring(0, idx - n + find.length()) + replacement);
            }
            else
            {
                sb.append(replacement);
            }
            text = text.substring(idx + n);
        }
        sb.append(text);
        return sb.toString();
    }

    private static String[] loadTextLines(String filename)
    {
        try
        {
            byte[] data = Resources.getInstance().loadBytes(filename);
            Vector lines = new Vector();

            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            int b;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((b = bais.read()) != -1)
            {
                if (b != 10)
                {
                    baos.write(b);
                }
                if (b == 10)
                {
                    lines.addElement(new String(baos.toByteArray(), "UTF-8"));
                    baos.reset();
                }
            }

            String[] result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++)
            {
                result[i] = (String) lines.elementAt(i);
                result[i] = replaceAll(result[i], "^", "\n");
                if (result[i].endsWith("\r"))
                {
                    result[i] = result[i].substring(0, result[i].length() - 1);
                }
            }
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void loadText()
    {
        menuLabels = loadTextLines("lang.dat");
        strings = loadTextLines("HighScores.dat");
    }

    /**
     * Drops references to the splash artwork and asks the GC to reclaim it.
     */
    private static void unloadTitleAssets()
    {
        splashImage = null;
        zedImage = null;
        System.gc();
    }

    public final void showNotify()
    {
    }

    /**
     * Forwards to GameMIDlet.onPause() when the canvas is hidden.
     */
    public final void hideNotify()
    {
        GameMIDlet.onPause();
    }

    /**
     * Renders the status bar at the bottom of the screen with the soft-key
     * labels selected by softKeyFlags.
     */
    private static void drawStatusBar(Graphics g, Font font)
    {
        g.setColor(2298170);
        g.fillRect(0, footerY, ScreenSize.width, 12);
        g.setColor(16776960);
        g.drawLine(0, footerY, ScreenSize.width, footerY);

        if ((softKeyFlags & 2) == 2)
        {
            font.drawStringInBox(g, buttonLabels[langIndex], 2, footerY, textWidth, 12, 6);
        }
        if ((softKeyFlags & 1) == 1)
        {
            font.drawStringInBox(g, menuLabels[48], 2, footerY, textWidth, 12, 10);
        }
        if ((softKeyFlags & 4) == 4)
        {
            font.drawStringInBox(g, menuLabels[49], 2, footerY, textWidth, 12, 10);
        }
    }

    /**
     * Paints the red highlight band behind the selected menu item at the given y.
     */
    public static void drawMenuBand(Graphics graphics, int y)
    {
        graphics.setColor(10027008);
        graphics.fillRect(0, y + 1, ScreenSize.width, 10);

        graphics.setColor(0xff0000);
        graphics.fillRect(0, y + 1, ScreenSize.width, 1);
        graphics.fillRect(0, y + 1 + 12 - 2, ScreenSize.width, 1);
    }

    /**
     * Full-screen menu: scroll arrows, title, the visible window of items
     * with the selected entry highlighted, and the status bar.
     */
    private void drawMenu(Graphics g, Font font)
    {
        g.setColor(0xffff00);
        int y1 = fullMenuDownArrowY;
        for (int i = 0; i < 4; i++)
        {
            int w = 7 - 2 * i;
            int x = ScreenSize.width - w >> 1;
            g.drawLine(x, y1 + i, x + w, y1 + i);
            g.drawLine(x, 17 - i, x + w, 17 - i);
        }
        font.drawStringInBox(g, menuLabels[menuTitle], 0, 0, ScreenSize.width, 12, 3);
        int end;
        if (menuTop + fullMenuListRows < currentMenu.length)
        {
            end = menuTop + fullMenuListRows;
        }
        else
        {
            end = currentMenu.length;
        }

        int visible = fullMenuListRows < currentMenu.length ? fullMenuListRows : currentMenu.length;
        int baseY = 20 + (fullMenuListHeight - visible * 12 >> 1);
        for (int i = menuTop; i < end; i++)
        {
            if (i == menuSel)
            {
                drawMenuBand(g, baseY);
            }
            font.drawStringInBox(g, menuLabels[currentMenu[i]], 0, baseY, ScreenSize.width, 12, 3);
            baseY += 12;
        }

        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        drawStatusBar(g, font);
    }

    /**
     * Menu drawn over the title background; when the menu has a title
     * (menuTitle != -1) it is shown in a red band above the list.
     */
    private void drawSelectMenu(Graphics g)
    {
        g.setColor(0xffff00);
        int topY;
        int bottomLine;
        int initialY;
        if (menuTitle != -1)
        {
            topY = titledDownArrowY;
            bottomLine = 51;
            initialY = 54;
        }
        else
        {
            topY = untitledDownArrowY;
            bottomLine = 37;
            initialY = 40;
        }
        int baseY = initialY;
        for (int i = 0; i < 4; i++)
        {
            int w = 7 - 2 * i;
            int x = ScreenSize.width - w >> 1;

            g.drawLine(x, topY + i, x + w, topY + i);
            g.drawLine(x, bottomLine - i, x + w, bottomLine - i);
        }

        if (menuTitle != -1)
        {
            drawMenuBand(g, 34);
            fontBig.drawStringInBox(g, menuLabels[menuTitle], 0, 34, ScreenSize.width, 12, 3);
        }

        int end;
        int visible;
        int areaHeight;

        if (menuTitle != -1)
        {
            end = menuTop + titledListRows < currentMenu.length ? menuTop + titledListRows : currentMenu.length;
            visible = titledListRows < currentMenu.length ? titledListRows : currentMenu.length;
            areaHeight = titledListHeight;
        }
        else
        {
            end = menuTop + untitledListRows < currentMenu.length ? menuTop + untitledListRows : currentMenu.length;
            visible = untitledListRows < currentMenu.length ? untitledListRows : currentMenu.length;
            areaHeight = untitledListHeight;
        }
        baseY = baseY + (areaHeight - visible * 12 >> 1);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        for (int i = menuTop; i < end; i++)
        {
            if (i == menuSel)
            {
                drawMenuBand(g, baseY);
            }
            fontBig.drawString(g, menuLabels[currentMenu[i]], ScreenSize.width >> 1, baseY + 6, 3);
            baseY += 12;
        }
        drawStatusBar(g, fontBig);
    }

    /**
     * Draws a stepped triangle of horizontal lines, each one shorter than
     * the last.
     */
    private static void drawHatchLeft(Graphics g, int x, int y, int size)
    {
        for (int i = 0; i < size; i++)
        {
            g.drawLine(x + i, y - i, x + size, y - i);
        }
    }

    /**
     * Draws every other row and every other column across the given area.
     */
    private static void drawHatch(Graphics g, int x, int y, int w, int h)
    {
        int span = h >> 1;
        for (int i = 0; i < span; i++)
        {
            g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
        }
        int j = w >> 1;
        for (int i = 0; i < j; i++)
        {
            g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
        }
    }

    /**
     * Draws one frame of the intro animation sequence.
     */
    private void drawIntro(Graphics g)
    {
        switch (introStage)
        {
            case 1:
            g.setColor(-6369778);
            g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            g.drawImage(zedImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
            return;

            case 2:
            g.setColor(0);
            drawHatchLeft(g, dialogX + 59 - 9, dialogY + dialogHeight, 9);
            g.drawLine(dialogX - introCounter, dialogY, dialogX + 59 + introCounter, dialogY);
            g.drawLine(dialogX - introCounter, dialogY + dialogHeight, dialogX + 59 + introCounter, dialogY + dialogHeight);
            g.drawLine(dialogX, dialogY - introCounter, dialogX, dialogY + dialogHeight + introCounter);
            g.drawLine(dialogX + 59, dialogY - introCounter, dialogX + 59, dialogY + dialogHeight + introCounter);
            return;

            case 3:
            {
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                g.setColor(0);
                int x;
                int y;
                int w;
                int h;
                switch (introCounter)
                {
                    case 0:
                    x = 0;
                    y = dialogY + dialogHeight;
                    w = dialogX;
                    h = ScreenSize.height - (dialogY + dialogHeight);
                    break;

                    case 1:
                    x = dialogX;
                    y = 0;
                    w = 59;
                    h = dialogY;
                    break;

                    case 2:
                    x = dialogX + 59;
                    y = dialogY + dialogHeight;
                    w = ScreenSize.width - (dialogX + 59);
                    h = ScreenSize.height - (dialogY + dialogHeight);
                    break;

                    case 3:
                    x = dialogX + 59;
                    y = 0;
                    w = ScreenSize.width - (dialogX + 59);
                    h = dialogY;
                    break;

                    case 4:
                    x = 0;
                    y = dialogY;
                    w = dialogX;
                    h = dialogHeight;
                    break;

                    case 5:
                    x = dialogX;
                    y = dialogY + dialogHeight;
                    w = 59;
                    h = ScreenSize.height - (dialogY + dialogHeight);
                    break;

                    case 6:
                    x = 0;
                    y = 0;
                    w = 59;
                    h = dialogY;
                    break;

                    case 7:
                    x = dialogX + 59;
                    y = dialogY;
                    w = ScreenSize.width - (dialogX + 59);
                    h = dialogHeight;
                    break;

                    default:
                    return;
                }
                g.fillRect(x, y, w, h);
                return;
            }

            case 4:
            g.setColor(0);
            drawHatch(g, dialogX, dialogY, zedImage.getWidth(), dialogHeight);
            return;

            case 5:
            g.setColor(0);
            g.drawImage(splashImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
            drawHatch(g, logoX, logoY, logoWidth, logoHeight);
            return;

            case 6:
            g.setColor(0);
            g.drawImage(splashImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /**
     * Restores the previously saved menu when a submenu is closed.
     */
    private static void restoreMenu()
    {
        currentMenu = menuIdStack[menuStackTop] == 0 ? buildMenuItems() : menuItems[menuIdStack[menuStackTop]];
        menuId = menuIdStack[menuStackTop];
        softKeyFlags = softKeyStack[menuStackTop];
        menuTitle = menuTitleStack[menuStackTop];
        menuTop = menuScrollStack[menuStackTop] >> 4;
        menuSel = menuScrollStack[menuStackTop] & 15;
    }

    /**
     * Plays the paddle's bounce animation after a hit. Returns true while it
     * is active, so the caller skips the normal paddle drawing.
     */
    private boolean drawPaddleBounce(Graphics g, int dy)
    {
        int animIdx = paddleWidth == widePaddleWidths[level] ? 1 : paddleWidth == narrowPaddleWidths[level] ? 2 : 0;
        if ((hitFlags & 4) != 0)
        {
            int flashOffset = level != 3 ? 3 : 0;
            if (-1 == paddleSprites[level].draw(g, flashOffset + animIdx, paddleAnimTime, paddleX >> 8, (paddleY >> 8) + dy, (byte) 0, false))
            {
                hitFlags &= ~4;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the paddle, using the frame for its current width and the moving
     * animation while it is being steered.
     */
    private void drawPaddle(Graphics g, int dy)
    {
        int animIdx = paddleWidth == widePaddleWidths[level] ? 1 : paddleWidth == narrowPaddleWidths[level] ? 2 : 0;
        if (animIdx == 2)
        {
            System.out.println("a");
        }
        if (inputLock == 0)
        {
            if (!leftHeld && !rightHeld && !paddleAutoMoving || level == 3)
            {
                if (!drawPaddleBounce(g, dy))
                {
                    paddleSprites[level].drawFrame(g, frameByType[level * 3 + animIdx], paddleX >> 8, (paddleY >> 8) + dy, (byte) 0);
                }
            }
            else if (!drawPaddleBounce(g, dy))
            {
                paddleSprites[level].draw(g, animIdx, paddleAnimTime, paddleX >> 8, (paddleY >> 8) + dy, (byte) 0, true);
            }
        }
    }

    /**
     * Draws each bumper, playing its hit animation after it was touched.
     */
    private void drawTraps(Graphics g, int dy)
    {
        for (int i = 0; i < traps.length; i++)
        {
            int flip = traps[i][4] == 0 ? 0 : 1;
            int x = traps[i][4] == 0 ? traps[i][0] : traps[i][0] + 1536;
            enemySprite.select(level);
            if (traps[i][5] == 0)
            {
                if (-1 == enemySprite.draw(g, 0, traps[i][6], x >> 8, dy + (traps[i][1] >> 8), (byte) flip, false))
                {
                    traps[i][5] = 1;
                }
            }
            else
            {
                enemySprite.drawIdle(g, 0, x >> 8, dy + (traps[i][1] >> 8), (byte) flip);
            }
        }
    }

    /**
     * Renders the floating score and power-up labels at their positions.
     */
    private static void drawEffects(Graphics g)
    {
        for (int j = 0; j < effects.length; j += 4)
        {
            String label = new String("");
            switch (effects[j + 2])
            {
                case 2:
                label = menuLabels[38];
                break;

                case 3:
                label = menuLabels[39];
                break;

                case 4:
                label = menuLabels[40];
                break;

                case 5:
                label = "X2";
                break;

                case 6:
                label = "X3";
                break;

                case 7:
                label = "X4";
                break;

                case 11:
                label = menuLabels[43];
                break;

                case 20:
                label = "10";
                break;

                case 30:
                label = "20";
                break;

                case 40:
                label = "30";
                break;

                case 50:
                label = "40";
                break;
            }
            fontSmall.drawString(g, label, effects[j + 0], effects[j + 1], 3);
        }
    }

    /**
     * Draws the current level's boss item icon.
     */
    private static void drawBossItem(Graphics graphics, int x, int y)
    {
        int frame = -1;
        switch (level)
        {
            case 0:
            frame = frameBossItem0;
            break;

            case 1:
            frame = frameBossItem1;
            break;

            case 2:
            frame = frameBossItem2;
            break;

            case 3:
            frame = frameBossItem3;
            break;
        }
        itemSprite.drawFrame(graphics, frame, x, y, (byte) 0);
    }

    /** Draws the numbered target item, its pickup effect and the other item slots. */
    private void drawItems(Graphics g)
    {
        if (playerSlots[3] == 1 && playerSlots[5] < 250)
        {
            if (playerSlots[2] == -2)
            {
                drawBossItem(g, playerSlots[0] >> 8, playerSlots[1] >> 8);
            }
            else if (playerSlots[2] == -1)
            {
                itemSprite.drawFrame(g, frameExit, playerSlots[0] >> 8, playerSlots[1] >> 8, (byte) 0);
            }
            else
            {
                itemSprite.drawFrame(g, frameNumbers + playerSlots[2], playerSlots[0] >> 8, playerSlots[1] >> 8, (byte) 0);
            }
        }
        if (playerSlots[4] >= 0)
        {
            if (targetX != -1)
            {
                if (-1 == gemSprite.draw(g, 0, playerSlots[4], (targetX >> 8) + 5, (targetY >> 8) + 5, (byte) 0, false))
                {
                    playerSlots[4] = 0;
                    targetX = -1;
                    targetY = -1;
                }
            }
            else if (-1 == gemSprite.draw(g, 0, playerSlots[4], (playerSlots[0] >> 8) + 5, (playerSlots[1] >> 8) + 5, (byte) 0, false))
            {
                playerSlots[4] = -1;
                playerSlots[3] = 1;
            }
        }
        for (int i = 7; i < playerSlots.length; i += 7)
        {
            if (playerSlots[i + 3] == 1 && playerSlots[i + 5] < 250)
            {
                switch (playerSlots[i + 2])
                {
                    case 0:
                    dinoSprite.drawFrame(g, 0, (playerSlots[i + 0] >> 8) + 5, (playerSlots[i + 1] >> 8) + 5, (byte) 0);
                    break;

                    case 1:
                    itemSprite.drawFrame(g, frameCoin, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    case 2:
                    itemSprite.drawFrame(g, frameSlowItem, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    case 3:
                    itemSprite.drawFrame(g, frameWidePaddle, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    case 4:
                    itemSprite.drawFrame(g, frameExtraLife, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    case 5:
                    itemSprite.drawFrame(g, frameDouble, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    case 6:
                    itemSprite.drawFrame(g, frameTriple, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    case 7:
                    itemSprite.drawFrame(g, frameQuadruple, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    case 10:
                    if (-1 == dinoSprite.draw(g, 0, playerSlots[i + 4], (playerSlots[i + 0] >> 8) + 5, (playerSlots[i + 1] >> 8) + 5, (byte) 0, false))
                    {
                        playerSlots[i + 3] = 0;
                    }
                    break;

                    case 11:
                    itemSprite.drawFrame(g, frameNarrowPaddle, playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0);
                    break;

                    default:
                    break;
                }
                if (playerSlots[i + 4] >= 0 && playerSlots[i + 2] != 10 && playerSlots[i + 2] != 12)
                {
                    if (-1 == gemSprite.draw(g, 1, playerSlots[i + 4], playerSlots[i + 0] >> 8, playerSlots[i + 1] >> 8, (byte) 0, false))
                    {
                        playerSlots[i + 4] = -1;
                    }
                    else
                    {
                        System.out.println("[" + i + "]");
                    }
                }
            }
        }
    }

    /**
     * Renders the in-game HUD: backdrop, animated icon, power-up timer,
     * score, lives, and the strip of upcoming numbered items with the level
     * goal icon after the last one.
     */
    private void drawHud(Graphics g)
    {
        g.drawImage(titleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        iconSprite.draw(g, 0, nowMs, 4, 3, (byte) 0, true);
        if (powerupType != -1)
        {
            int frame = -1;
            switch (powerupType)
            {
                case 2:
                frame = 1 + powerupTimer * 3 / 5000;
                break;

                case 3:
                case 11:
                frame = 1 + powerupTimer * 3 / 5000;
                break;

                case 5:
                case 6:
                case 7:
                frame = 1 + powerupTimer * 3 / 5000;
                break;
            }
            if (frame == 4)
            {
                frame--;
            }
            iconSprite.drawFrame(g, frame, 28, 2, (byte) 0);
        }
        fontHud.drawStringInBox(g, "" + (totalScore + playScore), 41, 4, 36, 7, 10);
        fontHud.drawStringInBox(g, "X" + lives, 15, 4, 10, 7, 3);
        int startIdx;
        if (playerSlots[2] == 0)
        {
            startIdx = -1;
        }
        else
        {
            int base;
            if (playerSlots[2] == -2)
            {
                base = stepCounts[level];
            }
            else if (playerSlots[2] == -1)
            {
                base = stepCounts[level];
            }
            else
            {
                base = playerSlots[2];
            }
            startIdx = base - 1;
        }
        int i = startIdx + 4;
        int baseX = 92;
        for (int ci = 0; ci < 3; ci++)
        {
            if (i == playerSlots[2] + 4)
            {
                i += 15;
            }
            switch (ci)
            {
                case 0:
                baseX = 92 + shakeTimer;
                break;

                case 1:
                baseX = 104 + shakeTimer;
                break;

                case 2:
                baseX = 116 + shakeTimer;
                break;
            }
            if (i - 4 == stepCounts[level])
            {
                int targetLevel = level + 1;
                if (stageNumber % 25 != levelTargets[level])
                {
                    targetLevel = 0;
                }
                int cell = -1;
                switch (targetLevel)
                {
                    case 0:
                    cell = frameGoalIcon0;
                    break;

                    case 1:
                    cell = frameGoalIcon1;
                    break;

                    case 2:
                    cell = frameGoalIcon2;
                    break;

                    case 3:
                    cell = frameGoalIcon3;
                    break;

                    case 4:
                    cell = frameGoalIcon4;
                    break;
                }
                itemSprite.drawFrame(g, cell, baseX, 7, (byte) 0);
            }
            else if (i != 3 && (baseX != 116 || baseX == 116 && i - 4 < stepCounts[level]))
            {
                iconSprite.drawFrame(g, i, baseX, 7, (byte) 0);
            }
            i = startIdx + 4 + ci + 1;
        }
    }

    /**
     * Puts a new walking character into the first free slot, off the left edge.
     */
    private void spawnCharacter()
    {
        for (int i = 0; i < enemies.length; i += 6)
        {
            if (enemies[i + 2] != 0)
            {
                continue;
            }
            enemies[i + 0] = (byte) -rowSpacing;
            enemies[i + 1] = groundY;
            enemies[i + 4] = 0;
            enemies[i + 2] = 1;
            return;
        }
    }

    private boolean hasFreeSlot()
    {
        int freeCount = 0;
        for (int m = 0; m < enemies.length; m += 6)
        {
            if (enemies[m + 2] == 0)
            {
                freeCount++;
            }
        }
        if (freeCount >= 2)
        {
            return true;
        }
        return false;
    }

    /**
     * Draws the screen-transition tile grid. With destroyed set, black
     * squares grow to cover each tile and the grid is marked finished once
     * all are full; otherwise the black squares shrink.
     */
    private void drawBackground(Graphics g, boolean destroyed)
    {
        boolean allCollapsed = true;
        g.setColor(0);

        for (int i = 0, offset = 0; offset < this.terrainCells.length - 1; offset += tileCols)
        {
            int j = 0;
            for (int k = 0; k < tileCols; k++)
            {
                if (this.terrainCells[offset + k] > 0)
                {
                    if (destroyed)
                    {
                        int inset = tileW - this.terrainCells[offset + k] >> 1;
                        g.fillRect(j + inset, i + inset, this.terrainCells[offset + k], this.terrainCells[offset + k]);
                        if (this.terrainCells[offset + k] < tileW)
                        {
                            allCollapsed = false;
                        }
                    }
                    else
                    {
                        g.fillRect(j + (this.terrainCells[offset + k] >> 1), i + (this.terrainCells[offset + k] >> 1), tileW - this.terrainCells[offset + k],
                                   tileW - this.terrainCells[offset + k]);
                    }

                }
                else
                {
                    allCollapsed = false;
                    if (!destroyed)
                    {
                        g.fillRect(j, i, tileW, tileW);
                    }
                }
                j += tileW;
            }
            i += tileW;
        }

        if (allCollapsed)
        {
            this.terrainCells[this.terrainCells.length - 1] = 1;
        }
    }

    /** Advances every cell of the transition grid by one frame. */
    private boolean updateTerrain()
    {
        for (int i = 0; i < this.terrainCells.length - 1; i++)
        {
            if (this.terrainCells[i] > 0)
            {
                if (this.terrainCells[i] >= tileW)
                {
                    continue;
                }
                if (++this.terrainCells[i] > tileW)
                {
                    this.terrainCells[i] = tileW;
                }
            }
            else
            {
                this.terrainCells[i] = (byte) (this.terrainCells[i] + 1);
            }
        }
        if (this.terrainCells[this.terrainCells.length - 1] == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets up the transition grid, giving each cell a start delay by its
     * diagonal distance from the corners: corners first when reverse is true,
     * centre first otherwise.
     */
    private void generateTerrain(boolean reverse)
    {
        this.terrainCells = new byte[tileRows * tileCols + 1];
        this.terrainCells[this.terrainCells.length - 1] = 0;
        int m = tileRows % 2 == 0 ? tileRows / 2 : tileRows / 2 + 1;
        int k = tileCols % 2 == 0 ? tileCols / 2 : tileCols / 2 + 1;
        int totalDiags = m + k - 1;

        byte incr = reverse ? (byte) 0 : (byte) (1 * totalDiags);
        for (int ii = 0; ii < totalDiags; ii++)
        {
            int firstRow = ii >= m ? ii - m + 1 : 0;
            for (int jj = firstRow; ii - jj >= 0 && jj < k; jj++)
            {
                this.terrainCells[(tileRows - 1 - (ii - jj)) * tileCols + jj] = (byte) (-1 * incr);
                this.terrainCells[(ii - jj) * tileCols + jj] = (byte) (-1 * incr);
                this.terrainCells[(tileRows - 1 - (ii - jj)) * tileCols + (tileCols - 1) - jj] = (byte) (-1 * incr);
                this.terrainCells[(ii - jj) * tileCols + (tileCols - 1) - jj] = (byte) (-1 * incr);
            }
            incr += reverse ? 1 : -1;
        }
    }

    /**
     * Fills the sky with the level colour and draws the level background
     * image at the bottom.
     */
    public static void drawBackground(Graphics g)
    {
        int level1 = level;
        g.setColor(bgColors[level1]);
        g.fillRect(0, 0, ScreenSize.width, skyHeight + slideY);
        if (levelImages[level1] != null)
        {
            g.drawImage(levelImages[level1], 0, ScreenSize.height + slideY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the speech bubble shown between stages, with its (possibly
     * scrolling) text and the level's item icons.
     */
    private void drawLevelIntro(Graphics g)
    {
        int x;
        if (screenMode != 8)
        {
            x = (slotX[slotX.length - 1] >> 1) + (pointerSprite.getFrameWidth(2) >> 1) + 1;
            pointerSprite.height(2);
        }
        else
        {
            x = (slotX[slotX.length - 1] >> 1) + (pointerSprite.getFrameWidth(2) >> 1) + 1;
            pointerSprite.height(2);
        }
        if (bubbleTextWidth == -1)
        {
            textScroll = 0;
            int extra = 0;
            if (screenMode == 8)
            {
                textIndex = 56;
            }
            else if (lives == 0)
            {
                textIndex = 32;
            }
            else
            {
                if (stageNumber % 25 == levelTargets[level])
                {
                    textIndex = 28 + level;
                    extra = heartSizes[(level << 1) + 1];
                }
                else if (stageNumber % 25 == 0)
                {
                    textIndex = 27;
                    extra = 11;
                }
            }
            x = (slotX[slotX.length - 1] >> 1) + (pointerSprite.getFrameWidth(2) >> 1) + 1;
            pointerSprite.height(2);
            bubbleWidth = ScreenSize.width - 1 - x;
            bubbleTextWidth = bubbleWidth - (bubbleWidth >> 5);
            wrappedText = fontSmall.wrapText(menuLabels[textIndex].toCharArray(), bubbleTextWidth);
            int textHeight = wrappedText.length * (fontSmall.charHeight + fontSmall.lineSpacing) + extra;
            textLinesVisible = bubbleTextHeight / (fontSmall.charHeight + fontSmall.lineSpacing);
            maxTextScroll = (wrappedText.length - textLinesVisible) * (fontSmall.charHeight + fontSmall.lineSpacing) + extra;
            int boxHeight;
            if (textHeight > bubbleTextHeight)
            {
                textScrolls = true;
                boxHeight = textHeight;
            }
            else
            {
                textScrolls = false;
                boxHeight = bubbleTextHeight;
            }
            textIconY = boxHeight - extra;
        }
        int iconHeight = characterSprites[level].height(animFrames[level * 2 + 0]);
        int y = (ScreenSize.height - iconHeight >> 1) - (bubbleTextHeight >> 1);
        g.setColor(0xffffff);
        g.fillRoundRect(x, y, bubbleWidth, bubbleHeight, 10, 10);
        g.setColor(0);
        g.drawRoundRect(x, y, bubbleWidth, bubbleHeight, 10, 10);
        int tailX = x - 8 + 1;
        int tailY = y + 10;
        g.setColor(0);
        g.fillRect(tailX, tailY, 8, 1);
        for (int i1 = 1; i1 < 8; i1++)
        {
            g.setColor(0);
            g.fillRect(tailX + i1, tailY + i1, 1, 1);
            g.setColor(0xffffff);
            g.fillRect(tailX + i1 + 1, tailY + i1, 8 - i1, 1);
        }
        if (textScrolls)
        {
            g.setColor(0);
            for (int l = 0; l < 4; l++)
            {
                int w = 7 - 2 * l;
                int ax = x + (bubbleWidth - w >> 1);
                if (textScroll > 0)
                {
                    g.drawLine(ax, y + arrowTopY - l, ax + w, y + arrowTopY - l);
                }
                if (textScroll < maxTextScroll)
                {
                    g.drawLine(ax, y + arrowBottomY + l, ax + w, y + arrowBottomY + l);
                }
            }
        }
        g.setClip(x + 1, y + bubbleTextTop, bubbleTextWidth, bubbleTextHeight);
        if (lives != 0)
        {
            if (stageNumber % 25 == 0)
            {
                int cx = x + 1 + (bubbleTextWidth >> 1);
                itemSprite.drawFrame(g, frameNumbers + 1, cx - 5, textIconY + y + bubbleTextTop - textScroll, (byte) 0);
                itemSprite.drawFrame(g, frameNumbers + 0, cx - 5 - 11, textIconY + y + bubbleTextTop - textScroll, (byte) 0);
                itemSprite.drawFrame(g, frameNumbers + 2, cx - 5 + 11, textIconY + y + bubbleTextTop - textScroll, (byte) 0);
            }
            else if (screenMode != 8 && stageNumber % 25 == levelTargets[level])
            {
                drawBossItem(g, x + 1 + (bubbleTextWidth >> 1) - (heartSizes[level * 2] >> 1), textIconY + y + bubbleTextTop - textScroll);
            }
        }
        if (textScrolls)
        {
            fontSmall.drawTextLines(
                    g,
                    menuLabels[textIndex].toCharArray(),
                    wrappedText,
                    x + 1,
                    y + bubbleTextTop - textScroll % (fontSmall.charHeight + fontSmall.lineSpacing),
                    bubbleTextWidth,
                    1,
                    textScroll / (fontSmall.charHeight + fontSmall.lineSpacing),
                    textLinesVisible + 2);
            return;
        }
        fontSmall.drawTextBlock(g, menuLabels[textIndex].toCharArray(), x + 1, y + bubbleTextTop, bubbleTextWidth, bubbleTextHeight, 3);
    }

    private void drawPlatforms(Graphics g, int dy)
    {
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        for (int i = 0; i < enemies.length; i += 6)
        {
            int l = level * 2 + enemies[i + 5];
            switch (enemies[i + 2])
            {
                case 1:
                characterSprites[level].draw(g, enemies[i + 5] * 2 + 2, nowMs, enemies[i + 0] - hitOffsets[l], enemies[i + 1] + dy, (byte) 0, true);
                break;

                case 2:
                characterSprites[level].drawFrame(g, animFrames[l], enemies[i + 0] - hitOffsets[l], enemies[i + 1] + dy, (byte) 0);
                break;

                case 3:
                if (gamePhase == 10)
                {
                    characterSprites[level].draw(g, enemies[i + 5] * 2 + 3, nowMs, enemies[i + 0] - hitOffsets[l], enemies[i + 1] + dy, (byte) 0, true);
                }
                else if (-1 == characterSprites[level].draw(g, enemies[i + 5] * 2 + 3, enemies[i + 3], enemies[i + 0] - hitOffsets[l], enemies[i + 1] + dy, (byte) 0, false))
                {
                    for (int j = 0; j < heroes.length; j++)
                    {
                        if (!heroes[j].alive)
                        {
                            heroes[j].spawn(enemies[i + 0] - hitOffsets[l] << 8, enemies[i + 1] - 30 << 8, level, spriteSizes, spriteWidths, spriteHeights, hitboxes, palette, enemies[i + 5]);
                            heroes[j].type = (byte) enemies[i + 5];
                            enemies[i + 2] = 0;
                            heroes[j].alive = true;
                            break;
                        }
                    }
                }
                break;

                case 5:
                characterSprites[level].drawFrame(g, animFrames[l], enemies[i + 0] - hitOffsets[l], enemies[i + 1], (byte) 0);
                lastFrame = animFrames[l];
                break;
            }
        }
    }

    /**
     * Renders the level results: stage, collected coins, play time, and the
     * bonus rows counting up into the total.
     */
    private void drawResults(Graphics g)
    {
        g.setColor(2298170);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        fontSmall.drawStringInBox(g, menuLabels[52], 0, 2, ScreenSize.width, 12, 3);

        fontSmall.drawStringInBox(g, menuLabels[54] + " " + (stageNumber + 1), textX, infoY, resultsTextWidth, 12, 6);
        itemSprite.drawFrame(g, frameCoin, textX, infoY + coinRowMidY - (itemSprite.height(0) >> 1), (byte) 0);
        fontSmall.drawStringInBox(g, " X " + coinsCollected, textX + 11, infoY + 12, resultsTextWidth, 12, 6);
        iconSprite.draw(g, 1, nowMs, textX, infoY + timeRowMidY - (iconSprite.height(1) >> 1), (byte) 0, true);
        int totalSecs = (int) (playMs / 1000L);
        int mins = totalSecs / 60;
        String mm = mins < 10 ? "0" + String.valueOf(mins) : String.valueOf(mins);
        int secs = totalSecs % 60;
        String ss = secs < 10 ? "0" + String.valueOf(secs) : String.valueOf(secs);
        fontSmall.drawStringInBox(g, mm + ":" + ss, textX + iconSprite.getFrameWidth(1), infoY + 12 + 12, resultsTextWidth, 12, 6);
        g.setColor(0xffff00);
        g.drawRect(textX, infoY + resultsRuleY, resultsTextWidth, 0);
        fontSmall.drawStringInBox(g, menuLabels[55], textX, infoY + 48, resultsTextWidth, 12, 6);
        int s1 = 0, s2 = 0, s3 = 0;
        int total = totalScore;
        switch (gamePhase)
        {
            case 1:
            s1 = tallyCount >> 2;
            break;

            case 2:
            s1 = scoreParts[0];
            s2 = tallyCount >> 2;
            break;

            case 3:
            s1 = scoreParts[0];
            s2 = scoreParts[1];
            s3 = tallyCount >> 2;
            break;

            case 4:
            s1 = scoreParts[0];
            s2 = scoreParts[1];
            s3 = scoreParts[2];
            break;
        }
        total += s1 + s2 + s3;
        fontSmall.drawStringInBox(g, "" + s1, textX, infoY, resultsTextWidth, 12, 10);
        fontSmall.drawStringInBox(g, "" + s2, textX, infoY + 12, resultsTextWidth, 12, 10);
        fontSmall.drawStringInBox(g, "" + s3, textX, infoY + 24, resultsTextWidth, 12, 10);
        fontSmall.drawStringInBox(g, "" + total, textX, infoY + 48, resultsTextWidth, 12, 10);

        int spriteBox = characterSprites[level].getFrameWidth(animFrames[level * 2 + enemies[5]]) << 1;
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.fillRect(panelRight - spriteBox, infoY + infoHeight - podiumStepHeight, spriteBox, podiumStepHeight);
        g.fillRect(panelRight - (spriteBox >> 1) - (spriteBox >> 2), infoY + infoHeight - podiumHeight, spriteBox >> 1, podiumStepHeight);
        drawPlatforms(g, 0);
        g.drawRect(panelX, infoY, panelWidth, infoHeight);
        fontSmall.drawStringInBox(g, buttonLabels[langIndex], 2, footerY, textWidth, 12, 6);
    }

    /**
     * Draws the small arrow in the bottom-right corner.
     */
    private static void drawCornerArrow(Graphics g)
    {
        int y = ScreenSize.height - 4 - 2;
        g.setColor(0);
        for (int i = 0; i < 4; i++)
        {
            int w = 7 - 2 * i;
            int x = ScreenSize.width - 7 - (w >> 1);
            g.drawLine(x, y + i, x + w, y + i);
        }
    }

    /**
     * Paints the active overlay if any, otherwise the loading bar while
     * loading, then the current screen.
     */
    public final void paint(Graphics g)
    {
        if (overlay != null)
        {
            overlay.paint(g);
            return;
        }
        if (loadingScreen)
        {
            drawLoadingBar(g);
            if (loadStep != loadTotal)
            {
                return;
            }
            loadingScreen = false;
        }
        switch (screenMode)
        {
            case 0:
            drawIntro(g);
            return;

            case 1:
            g.setColor(0);
            g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            switch (gamePhase)
            {
                case 1:
                drawBackground(g);
                g.drawImage(menuBackground, centerX, 17, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(cursorImage, (ScreenSize.width >> 1) + spinX, (ScreenSize.height >> 1) + spinY + (slideY << 1), Graphics.VCENTER | Graphics.HCENTER);
                return;

                case 2:
                if (menuId != 2 || menuStackTop >= 0)
                {
                    drawBackground(g);
                    g.drawImage(menuBackground, centerX, 17, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawSelectMenu(g);
                return;

                case 3:
                drawBackground(g, true);
                return;

                case 6:
                drawMenu(g, fontBig != null ? fontBig : fontSmall);
                return;
            }
            return;

            case 2:
            switch (gamePhase)
            {
                case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                return;

                case 1:
                case 3:
                {
                    g.drawImage(levelImages[level], 0, ScreenSize.height - bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
                    int idx = level * 2;
                    int w = characterSprites[level].getFrameWidth(animFrames[idx]);
                    characterSprites[level].drawFrame(g, animFrames[idx], (ScreenSize.width >> 1) - (w << 1), ScreenSize.height - bottomMargin - gapSmall - (gapSmall >> 1), (byte) 0);
                    characterSprites[level].drawFrame(g, animFrames[idx + 1], ScreenSize.width >> 1, ScreenSize.height - bottomMargin - gapSmall - (gapSmall >> 1), (byte) 0);
                    g.setColor(2298170);
                    g.fillRect(0, boardTopAlt + curtainOffset + gapSmall, ScreenSize.width, 1);
                    g.fillRect(0, ScreenSize.height - (bottomMargin + curtainOffset) - gapSmall, ScreenSize.width, 1);
                    g.fillRect(0, 0, ScreenSize.width, boardTopAlt + curtainOffset);
                    g.fillRect(0, ScreenSize.height - (bottomMargin + curtainOffset), ScreenSize.width, bottomMargin + curtainOffset);
                    int half = boardTopAlt >> 1;
                    Font font = fontBig == null ? fontSmall : fontBig;
                    font.drawStringInBox(g, menuLabels[34 + level], 0, 0, ScreenSize.width, half, 3);
                    font.drawStringInBox(g, menuLabels[54] + " " + (stageNumber % 25 + 1) + "/" + 25, 0, half, ScreenSize.width, half, 3);
                    return;
                }

                case 4:
                case 10:
                drawBackground(g);
                drawPlatforms(g, slideY);
                drawBoss(g, slideY);
                for (int i = 0; i < heroes.length; i++)
                {
                    if (heroes[i].alive)
                    {
                        heroes[i].draw(g);
                    }
                }
                drawPaddle(g, slideY);
                drawTraps(g, 0);
                drawItems(g);
                drawHud(g);
                drawEffects(g);
                if (gamePhase == 10)
                {
                    fontSmall.drawString(g, menuLabels[44], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
                }
                else if (bannerTimer > 0)
                {
                    g.setColor(-16777216);
                    g.fillRect(0, footerY2, ScreenSize.width, footerHeight);
                    fontSmall.drawStringInBox(g, menuLabels[33], 0, footerY2, ScreenSize.width, footerHeight >> 1, 3);
                    fontSmall.drawStringInBox(g, menuLabels[54] + " " + (stageNumber % 25 + 1) + "/" + 25, 0, footerY2 + (footerHeight >> 1), ScreenSize.width, footerHeight >> 1, 3);
                }
                drawCornerArrow(g);
                return;

                case 5:
                drawBackground(g);
                drawTraps(g, 0);
                drawBackground(g, false);
                return;

                case 6:
                drawBackground(g);
                drawTraps(g, slideY);
                drawPlatforms(g, slideY);
                drawHud(g);
                return;

                case 7:
                drawBackground(g);
                drawTraps(g, 0);
                drawPaddle(g, slideY);
                drawPlatforms(g, slideY);
                drawHud(g);
                return;

                case 8:
                drawBackground(g);
                drawTraps(g, 0);
                drawPaddle(g, slideY);
                drawPlatforms(g, slideY);
                drawHud(g);
                g.setColor(-16777216);
                g.fillRect(0, footerY2, ScreenSize.width, footerHeight);
                fontSmall.drawStringInBox(g, menuLabels[24], 0, footerY2, ScreenSize.width, footerHeight >> 1, 3);
                fontSmall.drawStringInBox(g, menuLabels[54] + " " + (stageNumber % 25 + 1) + "/" + 25, 0, footerY2 + (footerHeight >> 1), ScreenSize.width, footerHeight >> 1, 3);
                return;

                case 9:
                fontSmall.drawString(g, menuLabels[46], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
                return;

                case 12:
                drawBackground(g);
                drawTraps(g, slideY);
                drawPlatforms(g, slideY);
                drawPaddle(g, slideY);
                fontSmall.drawString(g, menuLabels[45], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
                return;

                case 13:
                drawBackground(g);
                drawTraps(g, slideY);
                drawPaddle(g, slideY);
                drawPlatforms(g, slideY);
                return;

                case 14:
                drawSky(g, 0, 0);
                drawTraps(g, slideY);
                drawPlatforms(g, slideY);
                drawPaddle(g, slideY);
                return;

                case 15:
                case 16:
                drawSky(g, 0, 0);
                drawPlatforms(g, slideY);
                return;

                case 18:
                case 19:
                drawBackground(g);
                drawTraps(g, slideY);
                drawPlatforms(g, slideY);
                return;
            }
            return;

            case 4:
            switch (gamePhase)
            {
                case 0:
                drawBackground(g);
                pointerSprite.draw(g, 0, nowMs, slotX[0], groundY, (byte) 0, true);
                drawBackground(g, false);
                return;

                case 1:
                drawBackground(g);
                pointerSprite.draw(g, 0, nowMs, slotX[0] >> 1, groundY, (byte) 0, true);
                drawLevelIntro(g);
                drawPlatforms(g, 0);
                fontSmall.drawStringInBox(g, buttonLabels[langIndex], 2, footerY, textWidth, 12, 6);
                return;
            }
            return;

            case 5:
            drawBackground(g, true);
            return;

            case 6:
            if (gamePhase == 0)
            {
                return;
            }
            drawResults(g);
            return;

            case 8:
            if (gamePhase != 0)
            {
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                slideY = 0;
                drawBackground(g);
            }
            switch (gamePhase)
            {
                case 1:
                ovniSprite.drawAnimation(g, 0, nowMs, ufoX, 34, true);
                characterSprites[levelCount - 1].drawFrame(g, lastFrame, ScreenSize.width >> 1, heroY >> 8, (byte) 0);
                return;

                case 2:
                ovniSprite.drawAnimation(g, 0, nowMs, ufoX, 34, true);
                drawLevelIntro(g);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                characterSprites[levelCount - 1].drawFrame(g, lastFrame, ScreenSize.width >> 1, heroY >> 8, (byte) 0);
                return;

                case 3:
                ovniSprite.drawAnimation(g, 0, nowMs, ufoX, 34, true);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                characterSprites[levelCount - 1].drawFrame(g, lastFrame, ScreenSize.width >> 1, heroY >> 8, (byte) 0);
                if (tfSprite.draw(g, 0, outroTimer, ScreenSize.width >> 1, ScreenSize.height, (byte) 0, false) == -1)
                {
                    heroX = endingHeroX;
                    heroY = endingHeroY;
                    ufoY = 34;
                    gamePhase = 4;
                }
                return;

                case 4:
                ovniSprite.drawAnimation(g, 0, nowMs, ufoX, ufoY, true);
                ovniSprite.drawAnimation(g, 0, nowMs, heroX, heroY, true);
                return;
            }
            return;
        }
    }

    private void onMenuAction(int menuItem)
    {
        switch (menuItem)
        {
            case 1:
            setScreen((byte) 3, (byte) 6, (byte) -1);
            return;

            case 4:
            stageNumber = 0;
            totalScore = 0;
            setScreen((byte) 5, (byte) 6, (byte) -1);
            return;

            case 5:
            if (TextInputScreen.show(strings[16], fontBig, -1, 1, this) == 1)
            {
                try
                {
                    openUrl();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            return;

            case 6:
            setScreen((byte) 4, (byte) 6, (byte) 6);
            return;

            case 7:
            if (GameMIDlet.playerName == null)
            {
                TextInputScreen.show(menuLabels[21] + menuLabels[22], fontBig != null ? fontBig : fontSmall, 7, 4, this);
                return;
            }
            TextInputScreen.show(menuLabels[21] + GameMIDlet.playerName + menuLabels[22], fontBig != null ? fontBig : fontSmall, 7, 4, this);
            return;

            case 8:
            if (gamePhase == 6)
            {
                unloadLevelSprites();
                pendingSong = songIds[0];
                screenMode = 1;
                gamePhase = 4;
                setScreen((byte) 0, (byte) 2, (byte) -1);
                return;
            }
            running = false;
            GameMIDlet.active = false;
            return;

            case 9:
            setScreen((byte) 2, (byte) 6, (byte) 9);
            return;

            case 10:
            case 11:
            if (10 == menuItem)
            {
                soundOn = true;
                if (gamePhase == 6)
                {
                    pendingSong = songIds.length == 2 ? songIds[1] : songIds[level + 1];
                }
                else
                {
                    pendingSong = songIds[0];
                }
            }
            else
            {
                soundOn = false;
            }
            if (menuStackTop >= 0)
            {
                restoreMenu();
                menuStackTop--;
                return;
            }
            setScreen((byte) 0, (byte) 2, (byte) -1);
            gamePhase = 0;
            return;

            case 12:
            {
                boolean start = false;
                DataInputStream dis;
                if ((dis = GameMIDlet.openRecord("s")) != null)
                {
                    if (TextInputScreen.show(menuLabels[51], fontBig, -1, 1, this) == 1)
                    {
                        readProgress(dis);
                        SaveSyncTask.accumulate(playMs, stageNumber + 1, 1, 0);
                        if (dis != null)
                        {
                            GameMIDlet.deleteRecord("s");
                        }
                        start = true;
                    }
                }
                else
                {
                    start = true;
                }
                if (start)
                {
                    level = 0;
                    stageNumber = 0;
                    playMs = 0L;
                    totalScore = 0;
                    playScore = 0;
                    coinsCollected = 0;
                    bannerTimer = -1;
                    lives = 3;
                    nextScreenMode = 3;
                    nextPhase = 0;
                    screenMode = 5;
                    generateTerrain(true);
                }
                return;
            }

            case 13:
            if (gamePhase == 6)
            {
                screenMode = 2;
                gamePhase = 4;
                return;
            }
            loadProgress();
            nextScreenMode = 3;
            nextPhase = 0;
            screenMode = 5;
            generateTerrain(true);
            return;

            case 14:
            TextInputScreen.show(menuLabels[18], fontBig != null ? fontBig : fontSmall, 14, 4, this);
            return;

            case 15:
            TextInputScreen.show(menuLabels[19], fontBig != null ? fontBig : fontSmall, 15, 4, this);
            return;

            case 17:
            TextInputScreen.show(menuLabels[20], fontBig != null ? fontBig : fontSmall, 17, 4, this);
            return;

            case 25:
            case 26:
            if (GameMIDlet.hasRanking)
            {
                screenMode = 7;
                gamePhase = 0;
            }
            return;
        }
    }

    /**
     * Resets the per-life state: power-ups, paddle width, item slots, effects
     * and the first numbered item.
     */
    private void resetLevel()
    {
        goodItemCount = 0;
        badItemCount = 0;
        powerupType = -1;
        powerupTimer = -1;
        multiplier = 1;
        inputLock = 0;
        paddleWidth = paddleWidths[level];
        extraLifeAdvance = false;
        forcedAdvance = false;
        for (int i = 0; i < playerSlots.length; i += 7)
        {
            playerSlots[i + 3] = 0;
        }
        for (int i = 0; i < effects.length; i += 4)
        {
            effects[i + 2] = -1;
        }
        playerSlots[3] = 1;
        playerSlots[2] = 0;
        placeItem(0, false);
    }

    /**
     * Lines the characters up along the bottom of the screen.
     */
    private void initLevelLayout()
    {
        enemies = new int[boardWidth / rowSpacing * 6];

        for (int i = 0; i < enemies.length; i += 6)
        {
            enemies[i + 2] = 2;
            enemies[i + 0] = (ScreenSize.width >> 2) + i / 6 * rowSpacing;
            enemies[i + 4] = 0;
            enemies[i + 1] = ScreenSize.height - 2;
            enemies[i + 3] = 0;
            enemies[i + 5] = randomRange(0, 1);
        }
    }

    private void initBoss()
    {
        enemies = new int[maxSlots * 6];
        enemies[2] = 5;
        enemies[0] = ScreenSize.width >> 1;
        enemies[4] = 0;
        enemies[1] = ScreenSize.height >> 1;
        enemies[3] = 0;
        enemies[5] = randomRange(0, 1);
        for (int i = 6; i < enemies.length; i += 6)
        {
            enemies[i + 2] = 0;
            enemies[i + 0] = (byte) -rowSpacing;
            enemies[i + 4] = 0;
            enemies[i + 1] = groundY;
            enemies[i + 3] = 0;
        }
    }

    /**
     * Fills the character pool with off-screen slots and starts the first one walking.
     */
    private void initCharacterPool()
    {
        enemies = new int[maxSlots * 6];
        for (int i = 0; i < enemies.length; i += 6)
        {
            enemies[i + 2] = 0;
            enemies[i + 0] = -rowSpacing;
            enemies[i + 4] = 0;
            enemies[i + 5] = randomRange(0, 1);
            enemies[i + 1] = groundY;
            enemies[i + 3] = 0;
        }
        enemies[2] = 1;
    }

    private void initResultsCharacters()
    {
        int m = menuSpan / rowSpacing;
        enemies = new int[(m + 1) * 6];
        enemies[2] = 2;
        enemies[5] = randomRange(0, 1);
        int w = characterSprites[level].getFrameWidth(animFrames[level * 2 + enemies[5]]);
        enemies[0] = panelRight - w - (w >> 1);
        enemies[4] = 0;
        enemies[1] = infoY + infoHeight - podiumHeight;
        enemies[3] = 0;
        int span = panelRight - (w << 1) - panelGap - textX;
        int startX = span - m * rowSpacing >> 1;

        for (int j = 6; j < enemies.length; j += 6)
        {
            enemies[j + 2] = 2;
            enemies[j + 5] = randomRange(0, 1);
            enemies[j + 0] = startX + j / 6 * rowSpacing;
            enemies[j + 4] = 0;
            enemies[j + 1] = infoY + infoHeight;
            enemies[j + 3] = 0;
        }
    }

    private void initBossArea()
    {
        boss = new int[6];
        bossWidth = bossSprites[level].getFrameWidth(0) << 8;
        boss[0] = (ScreenSize.width << 8) + bossWidth;
        boss[2] = 1;
        boss[1] = groundY << 8;
        boss[3] = 0;
        boss[5] = -randomRange(20000, 60000);
    }

    private void onKeyAction(char keyCode)
    {
        switch (keyCode)
        {
            case '\u0001':
            setScreen((byte) 6, (byte) 2, (byte) 2);
            screenMode = 1;
            gamePhase = 6;
            return;

            case '\u0002':
            {
                for (int i = 0; i < heroes.length; i++)
                {
                    if (heroes[i].alive)
                    {
                        return;
                    }
                }

                for (int i = 0; i < enemies.length; i += 6)
                {
                    if (enemies[i + 2] == 3)
                    {
                        return;
                    }
                }
                int allowedNpcs = 0;
                for (int i = 0; i < enemies.length; i += 6)
                {
                    if (enemies[i + 2] == 1 || enemies[i + 2] == 2 || enemies[i + 2] == 6)
                    {
                        allowedNpcs++;
                    }
                }
                if (lives > allowedNpcs)
                {
                    spawnCharacter();
                }

                for (int i = 0; i < enemies.length; i += 6)
                {
                    if (enemies[i + 2] == 0)
                    {
                        continue;
                    }
                    if (enemies[i + 4] == maxSlots - 2)
                    {
                        enemies[i + 2] = 3;
                        enemies[i + 3] = 0;
                    }
                    else
                    {
                        enemies[i + 2] = 1;
                        enemies[i + 4]++;
                    }
                }
                return;
            }

            case '\u0003':
            case '4':
            leftHeld = true;
            return;

            case '\u0004':
            case '6':
            rightHeld = true;
            return;

            case '1':
            if (!cheatOn)
            {
                return;
            }
            targetX = playerSlots[0];
            targetY = playerSlots[1];
            placeItem(0, false);
            if (playerSlots[2] + 1 == stepCounts[level])
            {
                if (levelTargets[level] == stageNumber % 25)
                {
                    playerSlots[2] = -2;
                }
                else
                {
                    playerSlots[2] = -1;
                }
            }
            else
            {
                playerSlots[2]++;
            }
            playerSlots[4] = 0;
            playerSlots[3] = 0;
            return;

            case '3':
            if (!cheatOn)
            {
                return;
            }
            if (stageNumber % 25 != levelTargets[level])
            {
                stageNumber = stageNumber / 25 * 25 + levelTargets[level] - 1;
                startResultsTransition();
                return;
            }
            if (playerSlots[2] == -2)
            {
                return;
            }
            targetX = playerSlots[0];
            targetY = playerSlots[1];
            playerSlots[2] = -2;
            placeItem(0, true);
            playerSlots[4] = 0;
            playerSlots[3] = 0;
            return;

            case '7':
            return;

            case '9':
            generateTerrain(true);
            return;
        }
    }

    private void onCursorKey(char key)
    {
        if (gamePhase != 2 && gamePhase != 6)
        {
            return;
        }
        switch (key)
        {
            case '\001':
            if (menuStackTop >= 0)
            {
                restoreMenu();
                menuStackTop--;
            }
            return;

            case '\002':
            onMenuAction(currentMenu[menuSel]);
            return;

            case '\005':
            menuSel = menuSel - 1 >= 0 ? menuSel - 1 : 0;
            if (menuSel == menuTop)
            {
                menuTop = menuTop - 1 >= 0 ? menuTop - 1 : 0;
            }
            return;

            case '\006':
            menuSel = menuSel + 1 < currentMenu.length ? menuSel + 1 : currentMenu.length - 1;
            int visibleItems = menuTitle != -1 ? titledListRows : untitledListRows;
            if (menuSel == menuTop + visibleItems - 1)
            {
                menuTop = menuTop + 1 <= currentMenu.length - visibleItems ? menuTop + 1 : currentMenu.length - visibleItems;
            }
            return;
        }
    }

    public final void keyPressed(int keyCode)
    {
        if (keyInput == null)
        {
            return;
        }
        keyInput.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        if (keyInput == null)
        {
            return;
        }
        keyInput.keyReleased(keyCode);
    }

    /**
     * Takes the next key event: a press is checked against the cheat code
     * and handled, a release stops paddle movement and text scrolling.
     */
    private void pollInput()
    {
        if (keyInput == null)
        {
            return;
        }
        char keyCode = keyInput.nextKey();
        if (keyInput.eventType == 0)
        {
            matchCheatChar(keyCode);
        }

        switch (keyInput.eventType)
        {
            case 0:
            handleKey(keyCode);
            keyInput.eventType = -100;
            break;

            case 1:
            keyInput.eventType = -100;
            leftHeld = false;
            rightHeld = false;
            scrollDir = scrollNone;
            return;
        }
    }

    private void onNextStep()
    {
        gamePhase = 4;
        paddleWidth = paddleWidths[level];
        if (lives > maxSlots - 1)
        {
            spawnCharacter();
        }

        for (int i = 0; i < enemies.length; i += 6)
        {
            if (enemies[i + 2] == 2)
            {
                if (enemies[i + 4] == maxSlots - 2)
                {
                    enemies[i + 2] = 3;
                }
                else
                {
                    enemies[i + 2] = 1;
                    enemies[i + 4]++;
                }
            }
        }
    }

    private void handleKey(char keyCode)
    {
        if (keyCode == '2')
        {
            keyCode = '\005';
        }
        else if (keyCode == '8')
        {
            keyCode = '\006';
        }
        else if (keyCode == '4')
        {
            keyCode = '\003';
        }
        else if (keyCode == '6')
        {
            keyCode = '\004';
        }
        else if (keyCode == '5' || keyCode == '\0')
        {
            keyCode = '\002';
        }
        switch (screenMode)
        {
            case 1:
            onCursorKey(keyCode);
            return;

            case 2:
            switch (gamePhase)
            {
                case 2:
                curtainOffset = 0;
                gamePhase = 3;
                return;

                case 4:
                if (bannerTimer > 0)
                {
                    if (bannerTimer > 1000)
                    {
                        bannerTimer = -1;
                    }
                    return;
                }
                onKeyAction(keyCode);
                return;

                case 8:
                if (keyCode == '\002')
                {
                    onNextStep();
                }
                return;

                case 14:
                case 15:
                case 16:
                startResultsScreen();
                return;

                case 17:
                case 18:
                case 19:
                startLevelTransition();
                return;
            }
            return;

            case 4:
            switch (gamePhase)
            {
                case 1:
                if (keyCode == '\005')
                {
                    scrollDir = scrollUp;
                }
                else if (keyCode == '\006')
                {
                    scrollDir = scrollDown;
                }
                else if (keyCode == '\002')
                {
                    bubbleTextWidth = -1;
                    if (lives == 0)
                    {
                        screenMode = 5;
                        SaveSyncTask.accumulate(playMs, stageNumber + 1, 1, 0);
                        playMs = 0L;
                        GameMIDlet.deleteRecord("s");
                        if (GameMIDlet.hasRanking)
                        {
                            nextScreenMode = 7;
                            nextPhase = 0;
                            return;
                        }
                        nextScreenMode = 1;
                        nextPhase = 4;
                        setScreen((byte) 0, (byte) 2, (byte) -1);
                        generateTerrain(true);
                        pendingSong = songIds[0];
                        return;
                    }
                    screenMode = 5;
                    nextScreenMode = 2;
                    nextPhase = 1;
                    curtainOffset = boardTop >> 1;
                    generateTerrain(true);
                }
                return;
            }
            return;

            case 6:
            switch (gamePhase)
            {
                case 1:
                case 2:
                case 3:
                gamePhase = 4;
                return;

                case 4:
                totalScore += scoreParts[0] + scoreParts[1] + scoreParts[2];
                playScore = 0;
                coinsCollected = 0;
                if (lives != 0)
                {
                    SaveSyncTask.accumulate(playMs, 0, 0, 0);
                    playMs = 0L;
                }
                if (stageNumber % 25 == levelTargets[level] && level == 3)
                {
                    screenMode = 5;
                    nextScreenMode = 8;
                    nextPhase = 0;
                }
                else if (stageNumber % 25 == levelTargets[level])
                {
                    stageNumber++;
                    level++;
                    screenMode = 3;
                    gamePhase = 1;
                }
                else if (stageNumber % 25 == levelTargets[level] - 1)
                {
                    stageNumber++;
                    initLevelLayout();
                    screenMode = 5;
                    nextScreenMode = 4;
                    nextPhase = 0;
                }
                else
                {
                    stageNumber++;
                    screenMode = 5;
                    nextScreenMode = 2;
                    nextPhase = 1;
                    curtainOffset = boardTop >> 1;
                    generateTerrain(true);
                }
                if (lives > 0)
                {
                    saveProgress();
                }
                return;
            }
            return;

            case 8:
            switch (gamePhase)
            {
                case 2:
                if (keyCode == '\005')
                {
                    scrollDir = scrollUp;
                }
                else if (keyCode == '\006')
                {
                    scrollDir = scrollDown;
                }
                else if (keyCode == '\002' || keyCode == '\0' || keyCode == '5')
                {
                    outroTimer = 0;
                    scrollDir = 53;
                }
                return;
            }
            return;
        }
    }

    private static void resetTimer()
    {
        lastTickMs = nowMs;
        introStage++;
    }

    /**
     * Advances the intro animation one step and, when it ends, sets up the
     * first menu.
     */
    private void updateIntro()
    {
        switch (introStage)
        {
            case 0:
            loadSplashImages();
            resetTimer();
            return;

            case 1:
            if (nowMs - lastTickMs > 1000L)
            {
                resetTimer();
            }
            return;

            case 2:
            introCounter += frameStep;
            if (introCounter > dialogX && introCounter > dialogY)
            {
                resetTimer();
                introCounter = 0;
            }
            return;

            case 3:
            if (nowMs - lastTickMs > 100L && introCounter < 8)
            {
                introCounter++;
                lastTickMs = nowMs;
            }
            if (introCounter >= 8 && nowMs - lastTickMs > 100L)
            {
                resetTimer();
            }
            return;

            case 4:
            if (nowMs - lastTickMs > 100L)
            {
                resetTimer();
            }
            return;

            case 5:
            if (nowMs - lastTickMs > 100L)
            {
                resetTimer();
            }
            return;

            case 6:
            if (nowMs - lastTickMs > 100L)
            {
                resetTimer();
            }
            return;

            case 7:
            unloadTitleAssets();
            allocateArrays();
            screenMode = 1;
            gamePhase = 5;
            loadText();
            nextPhase = 2;
            setScreen((byte) 2, (byte) 2, (byte) 9);
            return;
        }
    }

    private static Hero createHero(int x, int y, int type)
    {
        Hero hero = new Hero(-4, type);
        Body[] bodies = new Body[8];
        bodies[0] = new Body(0, 0 + x, 0 + y);
        bodies[1] = new Body(1, 0 + x, 0 + y);
        bodies[2] = new Body(2, 0 + x, 0 + y);
        bodies[3] = new Body(3, 0 + x, 0 + y);
        bodies[4] = new Body(4, 0 + x, 0 + y);
        bodies[5] = new Body(5, 0 + x, 0 + y);
        bodies[6] = new Body(6, 0 + x, 0 + y);
        bodies[7] = new Body(7, 0 + x, 0 + y);
        hero.bodies = bodies;
        SpringPair[] springs = new SpringPair[10];
        springs[0] = new SpringPair(bodies[0], bodies[1]);
        springs[1] = new SpringPair(bodies[1], bodies[2]);
        springs[2] = new SpringPair(bodies[2], bodies[3]);
        springs[3] = new SpringPair(bodies[1], bodies[4]);
        springs[4] = new SpringPair(bodies[2], bodies[5]);
        springs[5] = new SpringPair(bodies[4], bodies[5]);
        springs[6] = new SpringPair(bodies[4], bodies[6]);
        springs[7] = new SpringPair(bodies[5], bodies[7]);
        springs[8] = new SpringPair(bodies[1], bodies[5]);
        springs[9] = new SpringPair(bodies[2], bodies[4]);
        hero.springs = springs;
        hero.alive = false;
        return hero;
    }

    private void loadTraps(String file)
    {
        byte[] data = Resources.getInstance().loadBytes(file);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        DataInputStream dis = new DataInputStream(bais);
        try
        {
            this.traps = new int[dis.readInt()][];
            for (int i = 0; i < this.traps.length; i++)
            {
                this.traps[i] = new int[7];
                this.traps[i][0] = dis.readInt() * ScreenSize.width / 100 << 8;
                this.traps[i][1] = dis.readInt() * ScreenSize.height / 100 << 8;
                this.traps[i][2] = dis.readInt();
                this.traps[i][3] = dis.readInt();
                this.traps[i][4] = dis.readInt();
                this.traps[i][5] = 1;
                if (this.traps[i][4] == 1)
                {
                    this.traps[i][0] -= 1536;
                }
            }
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /** Picks a random item type and places it in the first free item slot. */
    private void spawnRandomItem()
    {
        int type = -1;
        while (type == -1)
        {
            if (randomRange(0, 99) < 80)
            {
                type = 1;
                break;
            }
            if (goodItemCount + badItemCount == 2)
            {
                type = 1;
                itemCountResetTimer = 0;
                break;
            }
            for (int j = 7; j < playerSlots.length; j += 7)
            {
                if (playerSlots[j + 3] == 1 && playerSlots[j + 2] != 1)
                {
                    type = 1;
                    break;
                }
            }
            if (type != -1)
            {
                break;
            }
            int group;
            if (goodItemCount < 2 && badItemCount < 1)
            {
                group = randomRange(0, 1);
            }
            else if (goodItemCount < 2)
            {
                group = 0;
            }
            else
            {
                group = 1;
            }
            if (group == 1)
            {
                int chance1 = randomRange(0, 20);
                badItemCount++;
                if (chance1 < 10)
                {
                    type = 0;
                }
                else if (chance1 < 20)
                {
                    type = 11;
                }
            }
            else
            {
                int i = randomRange(0, 56);
                goodItemCount++;
                if (i < 15)
                {
                    type = 2;
                }
                else if (i < 26)
                {
                    type = 3;
                }
                else if (i < 39)
                {
                    type = 5;
                }
                else if (i < 46)
                {
                    type = 6;
                }
                else if (i < 51)
                {
                    type = 7;
                }
                else if (i < 56)
                {
                    type = 4;
                }
            }
        }
        for (int k = 7; k < playerSlots.length; k += 7)
        {
            if (playerSlots[k + 3] == 0)
            {
                placeItem(k, false);
                playerSlots[k + 2] = type;
                return;
            }
        }
    }

    private void updateBossMove()
    {
        if (boss == null)
        {
            return;
        }
        boss[5] += 40;
        if (boss[5] < 0)
        {
            return;
        }
        if (boss[2] == 5)
        {
            boss[2] = 1;
        }
        bossStep = -1;
        switch (boss[2])
        {
            case 1:
            boss[0] -= 256;
            bossStep = -256;
            if (boss[0] < (bossWidth >> 1) + 1536)
            {
                boss[2] = 2;
            }
            break;

            case 2:
            boss[0] += 256;
            bossStep = 256;
            if (boss[0] > (ScreenSize.width << 8) - ((bossWidth >> 1) + 1536) && (boss[5] < 10000 || boss[5] >= 10000 && bossCarrying))
            {
                boss[2] = 1;
            }
            if (boss[0] > (ScreenSize.width << 8) + (bossWidth >> 1))
            {
                boss[2] = 5;
                boss[5] = -randomRange(20000, 60000);
            }
            break;
        }
        boss[3] += 40;
        if (bossCarrying && boss[3] >= 3000)
        {
            boss[2] = 3;
            boss[3] = 0;
            bossCarrying = false;
        }
    }

    private void drawBoss(Graphics graphics, int dy)
    {
        if (boss == null)
        {
            return;
        }
        if (boss[2] == 5)
        {
            return;
        }
        switch (boss[2])
        {
            case 1:
            case 2:
            {
                int flipFlag = boss[2] == 1 ? 0 : 1;
                if (level >= 2)
                {
                    bossSprites[level].drawFrame(graphics, 0, boss[0] >> 8, (boss[1] >> 8) + dy, (byte) flipFlag);
                    return;
                }
                bossSprites[level].draw(graphics, 0, nowMs, boss[0] >> 8, (boss[1] >> 8) + dy, (byte) flipFlag, true);
                return;
            }

            case 3:
            if (level >= 2
                    ? -1 == bossSprites[level].draw(graphics, 0, boss[3], boss[0] >> 8, (boss[1] >> 8) + dy, (byte) 1, false)
                    : -1 == bossSprites[level].draw(graphics, 1, boss[3], boss[0] >> 8, (boss[1] >> 8) + dy, (byte) 1, false))
            {
                boss[2] = 4;
            }
            break;
        }
    }

    /** Scrolls the speech bubble text in the held direction. */
    private void updateTextScroll()
    {
        if (scrollDir == scrollUp)
        {
            if (!textScrolls)
            {
                return;
            }
            textScroll -= 5;
            if (textScroll < 0)
            {
                textScroll = 0;
            }
            return;
        }
        if (scrollDir == scrollDown)
        {
            if (!textScrolls)
            {
                return;
            }
            textScroll += 5;
            if (textScroll >= maxTextScroll)
            {
                textScroll = maxTextScroll;
            }
        }
    }

    private void startLevelTransition()
    {
        int lvSlot = 1;
        for (int i = 0; i < enemies.length; i += 6)
        {
            enemies[i + 5] = randomRange(0, 1);
            if (lvSlot <= lives && lvSlot <= maxSlots - 1)
            {
                enemies[i + 2] = 2;
            }
            else
            {
                enemies[i + 2] = 0;
            }
            lvSlot++;
            enemies[i + 1] = groundY;
            if (enemies[i + 4] == maxSlots - 2)
            {
                break;
            }
        }
        int slot = slotX.length - 1;
        for (int i = 0; i < enemies.length; i += 6)
        {
            if (enemies[i + 2] == 2 && slot >= 0)
            {
                enemies[i + 0] = slotX[slot];
                enemies[i + 4] = slot;
                slot--;
            }
        }
        paddleX = (ScreenSize.width << 7) - (bodyOffsets[level] + tailOffsets[level] * 2 + paddleWidth >> 1);
        gamePhase = 8;
        stateTimer = 0;
        screenMode = 2;
        slideY = 0;
    }

    private void startResultsScreen()
    {
        generateTerrain(true);
        screenMode = 5;
        nextPhase = 0;
        nextScreenMode = 6;
    }

    private boolean canSpawnCharacter()
    {
        int allowedNpcs = 0;
        for (int m = 0; m < enemies.length; m += 6)
        {
            if (enemies[m + 2] == 2 || enemies[m + 2] == 1)
            {
                allowedNpcs++;
            }
        }
        if (lives > allowedNpcs)
        {
            return true;
        }
        return false;
    }

    private void updateGame(int tick)
    {
        playSong(pendingSong);
        stateTimer += tick;
        switch (screenMode)
        {
            case 0:
            updateIntro();
            break;

            case 1:
            switch (gamePhase)
            {
                case 0:
                loadTotal = 5;
                loadStep = 0;
                loadingScreen = true;
                loadMenuAssets();
                gamePhase = 1;
                spinX = 0;
                spinY = 0;
                spinAngle = 0;
                slideY = 0;
                stateTimer = 0;
                break;

                case 1:
                spinAngle += 15;
                if (spinAngle > 360)
                {
                    spinAngle -= 360;
                }
                spinX = (byte) (3L * Hero.sin(spinAngle) >> 10);
                spinY = (byte) (3L * Hero.cos(spinAngle) >> 10);
                if (stateTimer > 2500)
                {
                    slideY += 3;
                    if (slideY > ScreenSize.height >> 1)
                    {
                        gamePhase = 2;
                    }
                }
                break;

                case 4:
                stageNumber = 0;
                level = 4;
                slideY = ScreenSize.height >> 1;
                totalScore = 0;
                playMs = 0L;
                loadTotal = 5;
                loadStep = 0;
                loadingScreen = true;
                loadMenuAssets();
                gamePhase = 2;
                break;

                case 5:
                loadStep = 0;
                initLevelAssets();
                loadTotal = loadStep;
                loadStep = 0;
                loadingScreen = true;
                initLevelAssets();
                gamePhase = nextPhase;
                break;
            }
            break;

            case 2:
            pendingSong = level + 1;
            switch (gamePhase)
            {
                case 1:
                if (curtainOffset > 0)
                {
                    curtainOffset--;
                    break;
                }
                stateTimer = 0;
                loadTotal = 4;
                loadStep = 0;
                repaint();
                serviceRepaints();
                heroes = new Hero[1];
                for (int i = 0; i < heroes.length; i++)
                {
                    heroes[i] = createHero(0, 0, i);
                }
                loadStep++;
                repaint();
                serviceRepaints();
                loadTraps(stageNumber % 25 + ".dat");
                loadStep++;
                repaint();
                serviceRepaints();
                resetLevel();
                loadStep++;
                repaint();
                serviceRepaints();
                initCharacterPool();
                initBossArea();
                targetX = -1;
                targetY = -1;
                loadStep++;
                repaint();
                serviceRepaints();
                gamePhase = 2;
                break;

                case 2:
                if (stateTimer >= 3000)
                {
                    curtainOffset = 0;
                    gamePhase = 3;
                }
                break;

                case 3:
                if (curtainOffset < boardTop >> 1)
                {
                    curtainOffset++;
                    break;
                }
                generateTerrain(false);
                gamePhase = 5;
                break;

                case 4:
                {
                    for (int i = 0; i < enemies.length; i += 6)
                    {
                        switch (enemies[i + 2])
                        {
                            case 1:
                            if (enemies[i + 0] >= slotX[enemies[i + 4]])
                            {
                                if (forcedAdvance)
                                {
                                    if (enemies[i + 4] == maxSlots - 2)
                                    {
                                        enemies[i + 2] = 3;
                                        enemies[i + 3] = 0;
                                        forcedAdvance = false;
                                    }
                                    else
                                    {
                                        enemies[i + 4]++;
                                    }
                                }
                                else if (extraLifeAdvance)
                                {
                                    if (enemies[i + 4] == maxSlots - 2)
                                    {
                                        extraLifeAdvance = false;
                                    }
                                    else
                                    {
                                        enemies[i + 4]++;
                                    }
                                }
                                else
                                {
                                    enemies[i + 2] = 2;
                                }
                            }
                            else
                            {
                                enemies[i + 0]++;
                            }
                            break;
                        }
                        enemies[i + 3] += tick;
                    }
                    if (inputLock == 0)
                    {
                        if (leftHeld)
                        {
                            paddleX -= 1536;
                            paddleX = paddleX + bodyOffsets[level] + tailOffsets[level] < 0 ? -(bodyOffsets[level] + tailOffsets[level]) : paddleX;
                        }
                        else if (rightHeld)
                        {
                            paddleX += 1536;
                            int span = tailOffsets[level] + bodyOffsets[level] + paddleWidth;
                            paddleX = paddleX + span > ScreenSize.width << 8 ? (ScreenSize.width << 8) - span : paddleX;
                        }
                    }
                    if (powerupTimer >= 0)
                    {
                        powerupTimer += 40;
                        switch (powerupType)
                        {
                            case 2:
                            if (powerupTimer > 5000)
                            {
                                powerupTimer = -1;
                                powerupType = -1;
                            }
                            break;

                            case 3:
                            case 11:
                            if (powerupTimer > 5000)
                            {
                                paddleWidth = paddleWidths[level];
                                powerupTimer = -1;
                                powerupType = -1;
                            }
                            break;

                            case 5:
                            case 6:
                            case 7:
                            if (powerupTimer > 5000)
                            {
                                multiplier = 1;
                                powerupTimer = -1;
                                powerupType = -1;
                            }
                            break;
                        }
                    }
                    if (bannerTimer >= 0)
                    {
                        bannerTimer += 40;
                        if (bannerTimer > 3000)
                        {
                            bannerTimer = -1;
                        }
                    }
                    paddleAnimTime += tick;
                    spawnTimer += tick;
                    if (itemCountResetTimer >= 0)
                    {
                        itemCountResetTimer += tick;
                        if (itemCountResetTimer > 1000)
                        {
                            goodItemCount = 0;
                            badItemCount = 0;
                        }
                    }
                    if (spawnTimer > 5000)
                    {
                        spawnRandomItem();
                        spawnTimer = 0;
                    }
                    updateBossMove();
                    updateHeroes();
                    for (int i = 0; i < traps.length; i++)
                    {
                        if (traps[i][5] == 0)
                        {
                            traps[i][6] += tick;
                        }
                    }
                    if (shakeTimer != 0)
                    {
                        shakeTimer--;
                        if (shakeTimer < 0)
                        {
                            shakeTimer = 0;
                        }
                    }
                    for (int j = 0; j < effects.length; j += 4)
                    {
                        if (effects[j + 3] >= 0)
                        {
                            effects[j + 1]--;
                            effects[j + 3] += 40;
                            if (effects[j + 3] > 2000)
                            {
                                effects[j + 2] = -1;
                            }
                        }
                    }
                    if (playerSlots[2] != -2 && playerSlots[2] != -1)
                    {
                        playerSlots[6] += tick;
                        if (playerSlots[6] > timeLimits[level])
                        {
                            targetX = -1;
                            targetY = -1;
                            placeItem(0, false);
                            if (playerSlots[2] > 0)
                            {
                                playerSlots[2]--;
                            }
                            playerSlots[5] = -1;
                            playerSlots[4] = 0;
                        }
                        if (playerSlots[6] > 5000 && playerSlots[5] == -1)
                        {
                            playerSlots[5] = 0;
                        }
                        if (playerSlots[5] >= 0)
                        {
                            playerSlots[5] += 40;
                        }
                        if (playerSlots[5] > 500 && playerSlots[5] != 0)
                        {
                            playerSlots[5] = 0;
                        }
                        if (playerSlots[4] >= 0)
                        {
                            playerSlots[4] += tick;
                        }
                    }
                    else if (playerSlots[4] >= 0)
                    {
                        playerSlots[4] += tick;
                    }
                    for (int i = 7; i < playerSlots.length; i += 7)
                    {
                        if (playerSlots[i + 2] == 12)
                        {
                            playerSlots[i + 1] += 768;
                            continue;
                        }
                        if (playerSlots[i + 5] >= 0)
                        {
                            playerSlots[i + 5] += 40;
                        }
                        playerSlots[i + 6] += 40;
                        if (playerSlots[i + 6] > 30000)
                        {
                            playerSlots[i + 3] = 0;
                            continue;
                        }
                        if (playerSlots[i + 4] < 0)
                        {
                            continue;
                        }
                        playerSlots[i + 4] += tick;
                    }
                    break;
                }

                case 5:
                if (updateTerrain())
                {
                    gamePhase = 6;
                }
                break;

                case 6:
                {
                    for (int i = 0; i < enemies.length; i += 6)
                    {
                        if (enemies[i + 2] == 1)
                        {
                            if (enemies[i + 0] >= slotX[enemies[i + 4]])
                            {
                                enemies[i + 2] = 2;
                            }
                            else
                            {
                                enemies[i + 0]++;
                            }
                        }
                    }
                    boolean allIdle = true;
                    boolean atEnd = false;
                    for (int i = 0; i < enemies.length; i += 6)
                    {
                        if (enemies[i + 2] != 2 && enemies[i + 2] != 0)
                        {
                            allIdle = false;
                            break;
                        }
                        if (enemies[i + 2] == 2 && enemies[i + 4] == maxSlots - 2)
                        {
                            atEnd = true;
                        }
                    }
                    if (allIdle)
                    {
                        if (atEnd)
                        {
                            gamePhase = 7;
                            paddleAutoMoving = true;
                            paddleX = -(bodyOffsets[level] * 2 + tailOffsets[level] + paddleWidth);
                        }
                        else
                        {
                            for (int i = 0; i < enemies.length; i += 6)
                            {
                                if (enemies[i + 2] == 2)
                                {
                                    enemies[i + 4]++;
                                    enemies[i + 2] = 1;
                                }
                            }
                            if (canSpawnCharacter())
                            {
                                spawnCharacter();
                            }
                        }
                    }
                    break;
                }

                case 7:
                paddleX += 768;
                paddleAnimTime += tick;
                if (paddleX + (bodyOffsets[level] + tailOffsets[level] * 2 + paddleWidth >> 1) >= ScreenSize.width << 7)
                {
                    gamePhase = 8;
                    stateTimer = 0;
                    paddleAutoMoving = false;
                }
                break;

                case 8:
                if (stateTimer > 10000)
                {
                    onNextStep();
                }
                break;

                case 9:
                if (stateTimer >= 3000)
                {
                    screenMode = 5;
                    nextScreenMode = 4;
                    nextPhase = 0;
                    generateTerrain(true);
                    initLevelLayout();
                }
                break;

                case 10:
                paddleAnimTime += 40;
                for (int k = 0; k < enemies.length; k += 6)
                {
                    enemies[k + 3] += 40;
                }
                if (stateTimer >= 5000)
                {
                    startResultsTransition();
                }
                break;

                case 12:
                if (stateTimer >= 5000)
                {
                    gamePhase = 13;
                    stateTimer = 0;
                }
                break;

                case 13:
                slideY += 5;
                for (int k = 0; k < enemies.length; k += 6)
                {
                    if (enemies[k + 2] != 5)
                    {
                        continue;
                    }
                    if (enemies[k + 0] > ScreenSize.width >> 1)
                    {
                        enemies[k + 0]--;
                    }
                    else
                    {
                        enemies[k + 0]++;
                    }
                    break;
                }
                if (slideY > ScreenSize.height)
                {
                    gamePhase = 14;
                    skyStripeSpread = 0;
                    skyStripeMaxWidth = 0;
                    skySaturationJitter = 0;
                }
                break;

                case 14:
                if (skyStripeMaxWidth >= 10240 && skySaturationJitter >= 102400)
                {
                    gamePhase = 15;
                }
                break;

                case 15:
                {
                    int i;
                    for (i = 0; enemies[i + 2] != 5; i += 6)
                    {
                    }
                    enemies[i + 1] += 5;
                    if (enemies[i + 1] > ScreenSize.height - 20)
                    {
                        gamePhase = 16;
                    }
                    break;
                }

                case 16:
                {
                    int i;
                    for (i = 0; enemies[i + 2] != 5; i += 6)
                    {
                    }
                    enemies[i + 1] -= 10;
                    if (enemies[i + 1] < 0)
                    {
                        startResultsScreen();
                    }
                    break;
                }

                case 17:
                gamePhase = 18;
                slideY = ScreenSize.height;
                break;

                case 18:
                enemies[1] += 5;
                if (enemies[1] - characterSprites[level].height(animFrames[level * 2 + enemies[5]]) > ScreenSize.height)
                {
                    enemies[5] = randomRange(0, 1);
                    gamePhase = 19;
                    enemies[4] = 0;
                    enemies[2] = 0;
                    enemies[0] = -rowSpacing;
                    enemies[1] = groundY;
                }
                break;

                case 19:
                slideY--;
                if (slideY <= 0)
                {
                    gamePhase = 6;
                }
                break;
            }
            break;

            case 3:
            switch (gamePhase)
            {
                case 0:
                unloadMenuAssets();
                loadTotal = 12;
                loadStep = 0;
                loadingScreen = true;
                loadLevelSprites();
                if (levelTargets[level] != stageNumber % 25 && stageNumber != 0)
                {
                    screenMode = 2;
                    gamePhase = 1;
                    curtainOffset = boardTop >> 1;
                    break;
                }
                initLevelLayout();
                gamePhase = 0;
                screenMode = 4;
                generateTerrain(false);
                break;

                case 1:
                unloadAfterLevel();
                loadStep = 0;
                loadCharacterSprites();
                loadTotal = loadStep;
                loadStep = 0;
                loadingScreen = true;
                loadCharacterSprites();
                screenMode = 2;
                gamePhase = 17;
                skyStripeSpread = 0;
                skyStripeMaxWidth = 0;
                skySaturationJitter = 0;
                slideY = ScreenSize.height;
                break;
            }
            break;

            case 4:
            switch (gamePhase)
            {
                case 0:
                if (updateTerrain())
                {
                    gamePhase = 1;
                }
                break;

                case 1:
                updateTextScroll();
                for (int i = 0; i < enemies.length; i += 6)
                {
                    enemies[i + 3] += 40;
                }
                break;
            }
            break;

            case 5:
            if (updateTerrain())
            {
                gamePhase = nextPhase;
                screenMode = nextScreenMode;
                generateTerrain(false);
            }
            break;

            case 6:
            switch (gamePhase)
            {
                case 0:
                {
                    scoreParts = new int[3];
                    scoreParts[0] = scoreValues[level];
                    scoreParts[1] = coinsCollected * 10;
                    scoreParts[2] = 400 - (int) (playMs / 30000L * 100L);
                    scoreParts[2] = scoreParts[2] > 0 ? scoreParts[2] : 0;
                    tallyCount = 0;
                    gamePhase = 1;
                    totalScore += playScore;
                    playerHeight = characterSprites[level].height(animFrames[level * 2]) + podiumHeight;
                    infoHeight = 60 + playerHeight;
                    infoY = (ScreenSize.height - 32 - infoHeight >> 1) + 16;
                    initResultsCharacters();
                    break;
                }

                case 1:
                case 2:
                case 3:
                {
                    int i1 = (scoreParts[gamePhase - 1] << 2) / 50;
                    tallyCount += i1 > 1 ? i1 : 1;
                    if (tallyCount > scoreParts[gamePhase - 1] << 2)
                    {
                        tallyCount = 0;
                        gamePhase++;
                    }
                    break;
                }
            }
            break;

            case 7:
            switch (gamePhase)
            {
                case 0:
                {
                    int answer = menuStackTop < 0 ? TextInputScreen.show(strings[0], fontBig != null ? fontBig : fontSmall, 4, 1, this) : 1;
                    if (answer == 1 && ensureNickname() && submitScore((byte) 1))
                    {
                        gamePhase = 1;
                        break;
                    }
                    screenMode = 1;
                    gamePhase = 4;
                    setScreen((byte) 0, (byte) 2, (byte) -1);
                    break;
                }

                case 1:
                TextInputScreen.show(null, fontBig != null ? fontBig : fontSmall, 4, 0, this);
                if (menuStackTop >= 0)
                {
                    screenMode = 1;
                    gamePhase = 2;
                    break;
                }
                screenMode = 1;
                gamePhase = 4;
                setScreen((byte) 0, (byte) 2, (byte) -1);
                break;
            }
            break;

            case 8:
            switch (gamePhase)
            {
                case 0:
                loadingScreen = true;
                loadStep = 0;
                loadTotal = 2;
                loadEndingSprites();
                gamePhase = 1;
                heroY = endingHeroY << 8;
                ufoX = 0;
                break;

                case 1:
                if (bobUp)
                {
                    heroY -= 256;
                    if (heroY < endingHeroY - 5 << 8)
                    {
                        bobUp = false;
                    }
                }
                else
                {
                    heroY += 256;
                    if (heroY > endingHeroY + 5 << 8)
                    {
                        bobUp = true;
                    }
                }
                if (ufoX + 1 < 4)
                {
                    ufoX++;
                    break;
                }
                gamePhase = 2;
                break;

                case 2:
                updateTextScroll();
                if (bobUp)
                {
                    heroY -= 256;
                    if (heroY < endingHeroY - 5 << 8)
                    {
                        bobUp = false;
                    }
                }
                else
                {
                    heroY += 256;
                    if (heroY > endingHeroY + 5 << 8)
                    {
                        bobUp = true;
                    }
                }
                if (scrollDir == 53)
                {
                    gamePhase = 3;
                }
                break;

                case 3:
                outroTimer += 40;
                break;

                case 4:
                if (heroX >= ScreenSize.width)
                {
                    gamePhase = 5;
                }
                heroX++;
                ufoY--;
                break;

                case 5:
                bubbleTextWidth = -1;
                stageNumber++;
                level = 0;
                screenMode = 5;
                nextScreenMode = 3;
                nextPhase = 0;
                break;
            }
            break;
        }
        pollInput();
    }

    /**
     * Returns the milliseconds since the last call, clamped to 120 ms; calls
     * GameMIDlet.onPause() if the gap exceeds two seconds.
     */
    private static long elapsedMs()
    {
        long mms = System.currentTimeMillis();
        long deltaMs;
        if ((deltaMs = mms - nowMs) > 2000L)
        {
            GameMIDlet.onPause();
        }
        if (screenMode == 2 && gamePhase == 4)
        {
            playMs += deltaMs < 120L ? deltaMs : 120L;
        }
        nowMs = mms;
        if (deltaMs < 120L)
        {
            return deltaMs;
        }
        return 120L;
    }

    /**
     * Main game loop: steps the game in fixed 40 ms slices and repaints,
     * sleeping 10 ms between frames.
     */
    public final void runLoop()
    {
        nowMs = System.currentTimeMillis();
        this.frameAccum = 0;
        running = true;

        while (running)
        {
            this.frameAccum += elapsedMs();
            while (this.frameAccum > 40 && running)
            {
                updateGame(40);
                this.frameAccum -= 40;
            }
            this.repaint();
            this.serviceRepaints();
            try
            {
                Thread.sleep(10L);
            }
            catch (InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }
        this.serviceRepaints();
    }

    private static void writeScoreRequest(byte type, DataOutputStream out) throws IOException
    {
        out.writeByte(type);
        SaveSyncTask.loadTotals();
        SaveSyncTask.writeTotals(out);
        out.writeByte(5);
        out.writeByte(GameMIDlet.deviceCode.length());
        out.write(GameMIDlet.deviceCode.getBytes());
        out.writeInt(totalScore);
        out.writeInt(menuStackTop < 0 ? stageNumber + 1 : 0);
    }

    private boolean readRanking(ByteArrayInputStream bais) throws IOException
    {
        DataInputStream dis;
        byte count;
        if ((count = (dis = new DataInputStream(bais)).readByte()) == 0)
        {
            rankingEntries = new TextInputScreen.ScoreEntry[0];
        }
        if (count != 0)
        {
            playerRank = dis.readInt();
            rankingEntries = new TextInputScreen.ScoreEntry[count];
            for (int i = 0; i < rankingEntries.length; i++)
            {
                rankingEntries[i] = new TextInputScreen.ScoreEntry();
                rankingEntries[i].rank = i + 1;
                rankingEntries[i].name = GameMIDlet.readString(bais);
                byte[] buf = new byte[3];
                dis.read(buf);
                rankingEntries[i].country = new String(buf);
                rankingEntries[i].score = dis.readLong();
                dis.readInt();
            }
            if (playerRank > count)
            {
                rankingEntries[count - 1].rank = playerRank;
                playerRank = count;
            }
            if (playerRank <= 5 && count > 5)
            {
                TextInputScreen.ScoreEntry[] shortened = new TextInputScreen.ScoreEntry[count - 1];
                for (int i = 0; i < count - 1; i++)
                {
                    shortened[i] = rankingEntries[i];
                }
                rankingEntries = shortened;
            }
        }
        return true;
    }

    private int askYesNo(String text)
    {
        return TextInputScreen.show(text, fontBig != null ? fontBig : fontSmall, 4, 1, this);
    }

    private void showWhileWaiting(String msg, Thread t) throws Exception
    {
        TextInputScreen.showAndWait(msg, fontBig != null ? fontBig : fontSmall, t, this);
    }

    private void showNotice(String msg)
    {
        TextInputScreen.show(msg, fontBig != null ? fontBig : fontSmall, 4, 0, this);
    }

    private String showQuery(String msg, int minLen, int maxLen)
    {
        return TextInputScreen.prompt(msg, fontBig != null ? fontBig : fontSmall, this, minLen, maxLen);
    }

    private static void closeConnection(SaveSyncTask task)
    {
        if (task != null && task.response != null)
        {
            try
            {
                task.response.close();
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        if (task != null && task.connection != null)
        {
            try
            {
                task.connection.close();
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        System.gc();
    }

    private boolean ensureNickname()
    {
        if (!GameMIDlet.nickname.equals(""))
        {
            return true;
        }
        if (askYesNo(strings[2]) == 2)
        {
            return false;
        }
        SaveSyncTask task = null;
        try
        {
            boolean flag = false;
            do
            {
                if (flag)
                {
                    closeConnection(task);
                    return false;
                }
                task = new SaveSyncTask(3, new ByteArrayOutputStream());
                Thread thread;
                (thread = new Thread(task)).start();
                showWhileWaiting(strings[8], thread);
                if (task.status == 0)
                {
                    closeConnection(task);
                    return askAndRegisterNickname();
                }
                flag = handleResult(task);
                closeConnection(task);
            }
            while (GameMIDlet.nickname.equals(""));
            return true;
        }
        catch (Exception exception)
        {
            showNotice("-7: " + strings[7]);
            closeConnection(task);
            return false;
        }
    }

    private boolean askAndRegisterNickname()
    {
        GameMIDlet.pendingNickname = showQuery(strings[5], 3, 8);
        if (!GameMIDlet.pendingNickname.equals(""))
        {
            return registerNickname();
        }
        return false;
    }

    private boolean registerNickname()
    {
        SaveSyncTask task = null;
        try
        {
            boolean flag = false;
            while (!flag)
            {
                task = new SaveSyncTask(2, new ByteArrayOutputStream());
                Thread t = new Thread(task);
                task.request.write(GameMIDlet.pendingNickname.getBytes());
                t.start();
                showWhileWaiting(strings[6], t);
                if (task.status == 0)
                {
                    GameMIDlet.nickname = GameMIDlet.pendingNickname;
                    GameMIDlet.persistNickname();
                    closeConnection(task);
                    return true;
                }
                flag = handleResult(task);
                closeConnection(task);
            }
        }
        catch (Exception exception)
        {
            showNotice("-7: " + strings[7]);
            closeConnection(task);
            return false;
        }
        closeConnection(task);
        return false;
    }

    /**
     * Sends the score to the server and reads back the ranking; retries while
     * the user asks to.
     */
    private boolean submitScore(byte type)
    {
        SaveSyncTask task = null;
        try
        {
            boolean flag = false;
            while (!flag)
            {
                task = new SaveSyncTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream stream = new DataOutputStream(task.request);
                writeScoreRequest(type, stream);
                thread.start();
                showWhileWaiting(strings[6], thread);
                stream.close();
                if (task.status == 0)
                {
                    boolean readRanking = readRanking(task.response);
                    closeConnection(task);
                    return readRanking;
                }
                flag = handleResult(task);
                closeConnection(task);
            }
        }
        catch (Exception exception)
        {
            showNotice("-7: " + strings[7]);
            closeConnection(task);
            return false;
        }
        closeConnection(task);
        return false;
    }

    /** Reacts to a failed server request; returns true to stop retrying. */
    private boolean handleResult(SaveSyncTask task) throws Exception
    {
        switch (task.status)
        {
            case 1:
            showNotice(strings[9]);
            return true;

            case 2:
            showNotice(strings[10]);
            askAndRegisterNickname();
            return true;

            case 3:
            GameMIDlet.pendingNickname = GameMIDlet.readString(task.response).toUpperCase();
            if (askYesNo(strings[11] + " " + GameMIDlet.pendingNickname) == 2)
            {
                askAndRegisterNickname();
                return true;
            }
            break;

            case 4:
            GameMIDlet.nickname = GameMIDlet.readString(task.response).toUpperCase();
            GameMIDlet.persistNickname();
            showNotice(strings[13] + " " + GameMIDlet.nickname);
            return true;

            case 5:
            showNotice(strings[12]);
            GameMIDlet.pendingNickname = "";
            return true;

            case 6:
            if (askYesNo(String.valueOf((byte) task.response.read()) + ": " + strings[7] + ". " + strings[14]) == 2)
            {
                return true;
            }
            break;

            case 7:
            GameMIDlet.nickname = "";
            GameMIDlet.persistNickname();
            if (askYesNo(strings[1]) == 1)
            {
                askAndRegisterNickname();
            }
            return true;

            default:
            if (askYesNo(strings[7] + ". " + strings[14]) == 2)
            {
                return true;
            }
            break;
        }
        return false;
    }

    private static void openUrl() throws Exception
    {
        try
        {
            int key = Integer.parseInt(GameMIDlet.licenseKey.substring(0, 3));
            byte[] kb = hexToBytes(GameMIDlet.licenseKey.substring(3));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeShort(key);
            dos.write(kb);
            dos.write('O');
            dos.write(1);
            dos.writeInt(1001);
            String sign = GameMIDlet.sign(GameMIDlet.encodeBytes(baos.toByteArray()), false);
            midlet.platformRequest(GameMIDlet.baseUrl(1) + "?dat=" + sign);
            running = false;
            GameMIDlet.active = false;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    private static byte[] hexToBytes(String s)
    {
        byte[] kb = new byte[s.length() / 2];
        for (int k = 0; k < kb.length; k++)
        {
            kb[k] = (byte) Integer.parseInt(s.substring(k * 2, k * 2 + 2), 16);
        }
        return kb;
    }
}
