/*
 * Shows a progress screen while a page loads, during startup (mode 2) or during an upgrade (mode
 * 3). The constructor starts a thread running run(), which wakes every 300 ms (1000 ms in mode 2)
 * and asks for a repaint until setStatus stores 99. paint draws the status text and a five-dot
 * animation, or in mode 2 a text block and a progress bar fed by addProgress. Keys, taps and
 * commands all use the hasLeftKey and canCancel tests to choose between retryLoad, goBack and
 * showMainPage. When run ends it sets the client's progressDone, drops images and font unless a
 * failed upgrade keeps the screen up, and clears the client's progressView.
 */
package cn.uc.application.input;

import cn.uc.application.app.StringTable;
import cn.uc.application.app.WebClient;
import cn.uc.engine.render.RenderHandler;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.Platform;
import cn.uc.platform.PlatformHandler;
import cn.uc.storage.StorageState;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import lib.Display;

public final class ProgressCanvas extends PlatformHandler implements Runnable, CommandListener {
	private WebClient client = null;
	  
	  
	  /**
	   * Taken from client.display in the constructor and used for every screen switch.
	   */
	  private Display display = null;
	  /** 屏幕宽度 */
	  private int width = 0;
	  /** 屏幕高度 */
	  private int height = 0;
	  /** 是否需要重绘 */
	  private boolean repaintNeeded = true;
	  
	  
	  /** 连接服务器的状态 */
	  private int status = 0;
	  /**　左软键的最小区域　*/
	  private short leftKeyMinX = 0;
	  /**　左软键的最大区域　*/
	  private short leftKeyMaxX = 0;
	  /**　右软键的最小区域　*/
	  private short rightKeyMinX = 0;
	  /**　软键的y坐标　*/
	  private int softKeyY = 0;
	  
	  
	  /**
	   * Index 0 to 4 of the highlighted dot; paint advances it once per call.
	   */
	  private int animFrame = 0; // 动画效果的循环帧
	  /**
	   * retryLoad sets -1, which makes paint show string 185 whatever the status is.
	   */
	  public byte loadState = 0; //加载状态  -1：开始连接，0：连接结束
	  /**
	   * Read by hasLeftKey, canCancel, paint and run, but never assigned in this class after its
	   * initial value.
	   */
	  public byte loadResult = -1; //加载结果  -1：正在加载，0：加载成功，1：加载失败
	  private Command retryCommand;
	  private Command cancelCommand;
	  private Command backCommand;
	  
	  /**
	   * Picks the status prefix (178 or 188) in mode 0 and makes hasLeftKey true.
	   */
	  public boolean secureMode = false; //https标志
	  /**
	   * The constructor stores the int argument cast to byte.
	   */
	  public byte mode = 0; // 界面模式【0：基本模式(一般页面)】的界面 【1：UI模式】的界面 【2：启动的界面】【3：升级】
	  
	  //UI
	  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	      Font.SIZE_SMALL);
	  /**
	   * Set once in the constructor; it drives every vertical spacing in paint and drawSoftKey.
	   */
	  private int lineHeight = 0;
	  private Image loadingIcon = null; 
	  private Image logoImage = null;
	  /**
	   * Two dot images: index 0 for idle dots and index 1 for the highlighted one.
	   */
	  private Image[] frameImages = null;
	  /**
	   * buttonY is the top of the status text band, contentY the top of the dot row, and barHeight
	   * the height of the band that paint clears each time.
	   */
	  private int buttonY = 0;
	  private int contentY = 0;
	  private int barHeight = 0;
	  /**
	   * Percentage 0 to 100 for the mode 2 bar; addProgress sets it and paint nudges it upward.
	   */
	  private int progress = 0;
	  /**
	   * Makes the mode 0 preload in paint run at most once.
	   */
	  private boolean firstPaint = true;
	  
	  public ProgressCanvas(WebClient client) {
	    this(client, 0);
	  }

	  public ProgressCanvas(WebClient client, int mode) {
	    this.client = client;
	    display = client.display;

	    this.mode = (byte) mode;
	    backCommand = new Command(StringTable.getString(146), Command.CANCEL, 0);

	    // Failures of setFullScreenMode are swallowed so construction carries on where the call is
	    // not supported.
	    try {
	      if (!Platform.usesCommands()) {
	        setFullScreenMode(true);
	      }
	    } catch (Throwable e) {
	      
	    }
	    lineHeight = font.getHeight() + 2;
	    
	    // Small fonts of 9 px or less use the large font's height plus 1 instead, e.g. small 9 and
	    // large 14 give 15 rather than 11.
	    if (font.getHeight() <= 9) {
		  lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
		      Font.SIZE_LARGE).getHeight() + 1;    	
	    }
	    StorageState.prepare();
	    if (Platform.usesCommands() && hasLeftKey()) {
	      addCommand(backCommand);
	      setCommandListener(this);
	    }
	    // The thread starts inside the constructor, so the polling loop runs before the canvas is
	    // first shown.
	    Thread thread = new Thread(this);
	    thread.start();
	  }

	  /**
	   * In mode 3 each showing of the screen prepares and starts the upgrade task; its exceptions
	   * are ignored.
	   */
	  protected final void showNotify() {
	    if (mode == 3) {
	      try {
	        AppContext.getInstance().upgradeTask.prepare();
	        AppContext.getInstance().upgradeTask.start(true, false);
	      } catch (Exception e) {
	        
	      }
	    }
	    repaintNeeded = true;
	  }

	  public final void sizeChanged(int w, int h) {
	    repaintNeeded = true;
	  }

	  public final void commandAction(Command cmd, Displayable disp) {
	    // retryCommand and cancelCommand are created only after a failed upgrade in run, so until
	    // then only backCommand can match.
	    if (backCommand == cmd) {
	      retryLoad();  
	    } else if (retryCommand == cmd) {
	      showMainPage();
	    } else if (cancelCommand == cmd) {
	      goBack();
	    }
	  }

	  /**
	   * Every code in the first group shares one action: go back once a load or an upgrade has
	   * failed, else reload when the left key is shown.
	   */
	  public final void handleKey(int keyCode) {
	    switch (keyCode) {
	      case -7: 
	      case -22: 
	      case 22: 
	      case 67:
	      case 68:
	      case 106:
	      case -203:
	      case 112: 
	      case 57346:
	        if (hasLeftKey() && !canCancel()) {
	          retryLoad();
	        } else if (canCancel()) {
	          goBack();
	        }
	        break;
	      // Acts only when canCancel: mode 0 reloads and every other mode opens the main page.
	      case -6: 
	        if (canCancel()) {
	          if (mode == 0) retryLoad(); else showMainPage();
	        }
	    }
	  }

	  /**
	   * The right zone lies right of rightKeyMinX and the left zone between leftKeyMinX and
	   * leftKeyMaxX, both below softKeyY, all recorded by drawSoftKey. Before any soft key has
	   * been drawn all bounds are 0, so any tap with x and y above 0 falls in the right zone.
	   */
	  protected final void pointerPressed(int x, int y) {
	    if (x > rightKeyMinX && y > softKeyY) {
	      if (canCancel()) {
	        goBack();
	      } else if (hasLeftKey()) {
	        retryLoad();
	      }
	    }
	    if (leftKeyMinX < x && x < leftKeyMaxX && y > softKeyY && canCancel()) {
	      if (mode == 0) retryLoad(); else showMainPage();
	    }
	  }

	  private void goBack() {
	    display.setCurrent(AppContext.getInstance());
	  }

	  /**
	   * The screen switch comes first, then key action 1 runs on the shown context.
	   */
	  private void showMainPage() {
	    AppContext context = AppContext.getInstance();
	    display.setCurrent(context);
	    context.keyAction = 1;
	    context.performKeyAction();
	  }

	  private void retryLoad() {
	      // serviceRepaints flushes pending repaints with loadState already at -1.
	      loadState = -1;
	      serviceRepaints();
	      		
	      ItemPainter window = null;
	      RenderHandler loader = null;
	      if (WebClient.mainView != null) {
	    	window = WebClient.mainView.currentWindow();
	      }
	      // Returns early when there is no main view, no current window, no loader or a loader
	      // that is not ready; loadState then stays -1.
	      if (window == null || window.loader == null || !window.loader.isReady()) {
	        return;
	      }
	      loader = window.loader;
	              
	      loader.setReload(true);
	      window.setState(0);
	          
	      // Only mode 0 with status 0 to 50 or 98 loads again, e.g. status 51 or 99 stops after
	      // the reset. A failing load sets status 99, which ends run's loop.
	      if ((status >= 0 && status < 51 || status == 98) && mode == 0) {
	        try {
	          loader.load(false);
	        } catch (Throwable th) {
	          setStatus(99);
	          return;
	        }
	      }
	  }

	  /**
	   * side 1 draws the right key right-aligned with a 2 px margin, and side 0 draws the left key at x
	   * 2. Both record the tap zones read by pointerPressed. background -1 skips the background fill.
	   */
	  private void drawSoftKey(GraphicsContext g, String label, int background, byte side) {
	    short sx;
	    if(side == 1) {
	      rightKeyMinX = (short) (width - font.stringWidth(label) - 2);
	      sx = rightKeyMinX;
	     } else {
	      leftKeyMinX = 2;
	      sx = leftKeyMinX;
	    } // end if
	    
	    int sy;
	    // The key band is one line plus 2 px high at the bottom, e.g. height 320 and lineHeight 16
	    // give sy 302.
	    int softKeyH = lineHeight + 2;
	    sy  = height - softKeyH;
	    if (side == 0) {
	    	 leftKeyMaxX = (short) (leftKeyMinX + font.stringWidth(label));
	    } //end if
	    softKeyY = sy;
	    if(background != -1) {
	      g.setColor(background);
	      // The fill runs from the label's x to the right edge, so a right key with a background
	      // also covers the rest of that row.
	      g.fillRect(sx, sy, width - sx, softKeyH);
	    } // end if
	    g.setFont(font);
	    g.setColor(10212857);
	    // Anchor 20 is Graphics.TOP | LEFT, so sy is the top of the text.
	    g.drawString(label, sx, sy, 20);
	  }
	  
	  public final void paint(GraphicsContext g) {
		    width = getWidth();
		    height = getHeight();
		    try {
		    	
		      // Mode 2 draws its own layout and returns before the soft keys and dots; image 30 is
		      // used for heights of 200 or more, else 29.
		      if (mode == 2) {
		        if (width != getWidth() || height != getHeight()
		            || repaintNeeded || !Platform.conserveMemory()) {
		        	if (loadingIcon == null) {
		        	  if(height >= 200) {
		        	     loadingIcon = StorageState.loadImage("30");
		        	  } else {
		        	     loadingIcon = StorageState.loadImage("29");
		        	  }// end if
		            }// end if
		          g.setColor(2856663);
		          g.fillRect(0,0,width,height);
		          // Icon plus four lines, centred vertically: height 320, icon 60 and lineHeight
		          // 16 give h 124 and contentY 98, then 158 below the icon.
		          int h = loadingIcon.getHeight() + 4 * lineHeight;
		          contentY = (height - h) >> 1;
		          g.drawImage(loadingIcon, 
		            (width - loadingIcon.getWidth()) >> 1, 
		            contentY, 20); // loading Icon
		          contentY += loadingIcon.getHeight();
		          if (Platform.conserveMemory()) {
		            loadingIcon = null;
		          }// end if
		            
		          } // end if

		          int textMaxWidth = width - 40;
		          String message = StringTable.getString(190);
		          char[][] lines = StorageState.wrapText(message,
		              textMaxWidth, font, -1);
		      
		          // Half the room left for the text lines plus three more rows sets the start, 10
		          // px higher. With contentY 158, lineHeight 16 and two lines, spare is 82 halved
		          // to 41, so lineY starts at 189 and the lines go at 205 and 221.
		          int spare = height - contentY - lineHeight * (lines.length + 3);
		          spare >>= 1;
		          int lineY = contentY + spare - 10;
		           g.setFont(font); // 画字体
		           g.setColor(10212857);
		          for (int i = 0; i < lines.length; i++) {
		            int lineWidth = font
		                .charsWidth(lines[i], 0, lines[i].length);
		            int lineX = (width - lineWidth) >> 1;
		            lineY += lineHeight;
		            g.drawCharsAt(lines[i], 0, lines[i].length,
		                lineX, lineY);
		          }
		          //进度条
		          g.setColor(8882055);
		          // The bar starts one and a half lines below the last text line, 245 in the
		          // example above.
		          int offset = lineHeight >> 1;
		          int offY = lineHeight + offset;
		          lineY += offY;

		          int posY = lineY;
		          // Keeps the bar clear of the bottom edge on short screens.
		          if (lineY >= height - lineHeight) {
		            posY = height - lineHeight - 2;
		          }
		          g.drawRect(20, posY, textMaxWidth, lineHeight - 2);
		          // Values below 60, and exactly 100, stay as set; 60 to 98 rise by 1 each paint
		          // and cap at 99 (99 stays 99), so the bar keeps moving while it waits for 100.
		          progress = progress == 100 || progress < 60 ? progress : Math
		              .min(++progress, 99);
		          g.setColor(0xe1760b);
		          
		          int fillHeight = lineHeight - 5;
		          // Fill is the bar's inner share, e.g. bar width 200 at 50 % gives 97 px.
		          int fillWidth = (textMaxWidth * progress / 100) - 3;
		          g.fillRect(22, posY + 2, fillWidth, fillHeight);
		          g.setColor(8882055);
		          String percent = progress + "%";
		          int percentWidth = font.stringWidth(percent);
		          // The percentage text ends 23 px from the right edge, inside the bar.
		          g.drawText(percent, width - percentWidth - 23, posY, percentWidth, lineHeight, 2, 2);//progress
		          return;
		          
		      } // end if mode

		      
		      // Mode 0 runs the two storage preloads and then the context preload on the first
		      // paint only, when the platform asks for preloading.
		      if(mode == 0 && firstPaint && Platform.preloadOnStart()) {
		    	  StorageState.preloadPrimary();
		    	  StorageState.preloadSecondary();
		          firstPaint = false;
		          AppContext.getInstance().preload();
		      } 

		      // The full background, images and layout are redrawn only when repaintNeeded or
		      // memory is not conserved; otherwise earlier pixels stay and only the status band
		      // and dots below change.
		      if (width != getWidth() || height != getHeight() || repaintNeeded
		          || !Platform.conserveMemory()) {
		        
		        g.setColor(2856663);
		        g.fillRect(0,0,width,height);
		        int tall = 0;
		        // Screens at least 220 px high also show the loading icon above the logo.
		        if(height >= 220) {
		          tall = 1;
		        } // end if


		        if (loadingIcon == null) {
		          loadingIcon = StorageState.loadImage("30");
		        }
		        if (logoImage == null) {
		          logoImage = StorageState.loadImage("29");
		        }

		        // Example: height 320, lineHeight 16, logo 40, icon 60 and tall give logoY 126,
		        // totalHeight 178, offset 29 and logoOffsetY 72. The logo is drawn at 146, buttonY
		        // is 215, contentY 260 and barHeight 55, so the cleared band also covers the dot
		        // row.
		        int logoOffset =  tall != 0? loadingIcon.getHeight() : 0;
		        int logoY = logoImage.getHeight() + logoOffset + lineHeight + 10;
		        int totalHeight = height - logoY - lineHeight;
		        int offset = totalHeight / 6;
		        int logoOffsetY = offset * 3 / 2 +(offset > 10? offset : 2);

		        if(tall != 0) {
		          int loadX = (width - loadingIcon.getWidth()) >> 1;
		          g.drawImage(loadingIcon, loadX, logoOffsetY, 20); // loading Icon
		        } 
		        int logoX = (width - logoImage.getWidth()) >> 1;
		        logoY = logoOffsetY + logoOffset + (offset >> 1);
		        g.drawImage(logoImage, logoX, logoY, 20); //logo image
		        buttonY = logoY + logoImage.getHeight() + offset;
		        barHeight = lineHeight + offset;
		        contentY = buttonY + barHeight;
		        barHeight += 10;
		        // While no failure can be cancelled, the right side shows string 146 without a
		        // background.
		        if(hasLeftKey() && !canCancel()) {
		          drawSoftKey(g, StringTable.getString(146),
		                -1, (byte) 1);
		        } // end if
		        if (Platform.conserveMemory()) {
		          loadingIcon = null;
		          logoImage = null;
		        }

		        // Cleared here only; showNotify and sizeChanged set it again.
		        repaintNeeded = false;
		      } // end if	      
		      // Drawn on every paint, outside the branch above, so both keys appear as soon as
		      // canCancel turns true.
		      if(canCancel()) {
		        drawSoftKey(g, StringTable.getString(204),
		              -1,(byte) 0);//LK=RETRY

		        drawSoftKey(g, StringTable.getString(8), 
		            2856663, (byte) 1);//RK=CANCEL
		      } // end if

		      // Clearing the band every paint erases the last frame's status text and dots before
		      // they are drawn again.
		      g.setColor(2856663);
		      g.fillRect(0, buttonY, width, barHeight);
		      // Local copies keep one paint consistent while setStatus may change status from the
		      // polling thread.
		      int statusNum = status;
		      byte state = loadState;
		      String loadingStr = "";
		      // The upgrade screen shows string 203 only when status is 99 and loadResult is not
		      // 0, else 202.
		      if (mode == 3) { // 如果是升级界面
		        if (statusNum == 99 && loadResult != 0) {
		          loadingStr = StringTable.getString(203);
		        }else {
		          loadingStr = StringTable.getString(202);
		        }
		      } else {
		        String httpsStr = "";
		        // Only mode 0 gets a prefix, chosen by secureMode; other modes use an empty one.
		        if (mode == 0) {
		          if (secureMode) {
		            httpsStr = StringTable.getString(178);
		          } else {
		            httpsStr = StringTable.getString(188);
		          }
		        }

		        if (state == -1) {
		          loadingStr = StringTable.getString(185);
		        }else {
		          switch (statusNum) {
		            case 1:
		              loadingStr = httpsStr + StringTable.getString(179);
		              break;
		            case 2:
		              loadingStr = httpsStr + StringTable.getString(180);
		              break;
		            case 3:
		              loadingStr = httpsStr + StringTable.getString(181);
		              break;
		            case 20:
		            case 22:
		            case 21:
		            case 23:
		              // Statuses 20 to 23 show a count 1 to 4 (statusNum - 19) in brackets, with
		              // string 191 on both sides of it, e.g. 22 shows 3.
		              loadingStr = httpsStr + StringTable.getString(186) + "[" + StringTable.getString(191)+(statusNum-19) + StringTable.getString(191)+"]";
		              break;
		            case 50:
		              loadingStr = httpsStr + StringTable.getString(182);
		              break;
		            case 51:
		              loadingStr = httpsStr + StringTable.getString(183);
		              break;
		            case 98:
		              loadingStr = httpsStr + StringTable.getString(103);
		              break;
		            case 99:
		              if (mode == 1) {
		                loadingStr = httpsStr + StringTable.getString(189);
		              }else{
		                loadingStr = httpsStr + StringTable.getString(184);
		              }
		              break;
		            // Unknown statuses show the prefix alone, which is empty outside mode 0.
		            default:
		              loadingStr = httpsStr;
		              break;
		          }// end switch                
		        }// end if
		      } // end if

		      g.setFont(font); // 画字体
		      g.setColor(10212857);
		      // Centred horizontally at the top of the status band.
		      int textX = (width - font.stringWidth(loadingStr)) >> 1;
		      g.drawString(loadingStr, textX, buttonY, 20);	 

		      // 画小圆点
		      if(frameImages == null) {
		        // Loaded once and kept even when memory is conserved; only releaseResources drops
		        // them.
		        frameImages = new Image[2];
		        frameImages[0] = StorageState.loadImage("31");
		        frameImages[1] = StorageState.loadImage("32");  
		      }
		      // Five dots 15 px apart from (width - 70) / 2, e.g. width 240 puts them at 85, 100,
		      // 115, 130 and 145.
		      int x = (width - 70) >> 1;
		      int i = 0;
		      for (; i < 5; i++) {
		        if (i == animFrame) {
		          g.drawImage(frameImages[1], x + 15 * i,
		              contentY, 20);
		        }else {
		          g.drawImage(frameImages[0], x + 15 * i,
		            contentY, 20);
		        }
		      } // end for 
		      // Cycles 0 to 4, so 4 wraps to 0 on the next paint.
		      animFrame = (++animFrame) % 5;
		    } catch (Throwable e) {
		      
		    }
		  }

	  /**
	   * Status 99 ends run's loop within one period; other values only change the text paint
	   * shows.
	   */
	  public final synchronized void setStatus(int value) {
		    status = value;
		      scheduleRepaint();
		  }

	  /**
	   * Each period, the loop either asks for a repaint or, once status is 99, finishes. A failed
	   * upgrade adds commands and leaves the screen up for the user. Any other end waits one more
	   * period so the final status is painted, then shows the main view only if this canvas is
	   * still current.
	   */
	  public final void run() {
	    long period = 300;  //setStatus(99) -- 最终退出这个循环
	    if (mode == 2) {
	      period = 1000;
	     }
	    try {
	      while (true) {
	        Thread.sleep(period);
	        int code = status;
	        if (code == 99) {
	          if (mode == 3 ) {
	            if (loadResult == 0) {
	              display.setCurrent(WebClient.mainView);
	              AppContext.getInstance().onUpgradeFinished();
	              return;
	            }else {
	              if (Platform.usesCommands()) {
	                retryCommand = new Command(StringTable
	                    .getString(204), 4, 0);
	                addCommand(retryCommand);
	                cancelCommand = new Command(StringTable
	                    .getString(8), 3, 0);
	                addCommand(cancelCommand);
	              }// end if
	              serviceRepaints();
	              break;
	            }// end if
	          }// end if
	          
	          scheduleRepaint();
	          Thread.sleep(period);
	          if (equals(display.getCurrent())) {
	            display.setCurrent(WebClient.mainView);
	          }// end if
	          return;
	        }// end if           

	        scheduleRepaint();
	      } // end while
	    } catch (Throwable error) {
	      // On any error, including interruption, the main view is shown; if it is still null, the
	      // thread waits 10 s and then shows it anyway.
	      try {
	        if (WebClient.mainView != null) {
	          display.setCurrent(WebClient.mainView);
	        } else {
	          Thread.sleep(10000);
	          display.setCurrent(WebClient.mainView);
	        } // end if
	        
	      } catch (Exception e) {
	        
	      }
	    } finally {
	      // Runs on every exit, a failed upgrade included, so the client no longer holds this
	      // screen as progressView.
	      client.progressDone = true;
	      
		  // 释放内存  
	      if (mode != 3 || loadResult == 0) {
	        releaseResources();
	      }
	      WebClient.instance.progressView = null;
	    } // end try
	  } // end run()
	  
	  
	  /**
	   * Small steps add up while the sum stays below 60; a step of at least the current value
	   * replaces it, and any other step is ignored. Examples: 30 + 20 gives 50, 50 + 20 stays 50,
	   * 10 with step 60 gives 60, and step 100 gives 100, which paint then keeps. repaint and
	   * serviceRepaints draw the result at once.
	   */
	  public final void addProgress(int step) {
	    if (progress + step < 60) {
	      progress += step;
	    } else if (progress <= step) {
	      progress = step;
	    }
	    repaint();
	    serviceRepaints();
	  }
	  
	  
	  //======================================== 工具方法开始 ======================================
	  private boolean hasLeftKey() {
	    // True in secure mode, in mode 1, and in mode 3 unless the upgrade failed.
	    if ((secureMode || mode == 1 || (mode == 3 && loadResult != 1))) {
	      return true;
	    }
	    return false;
	  }
	  
	  private boolean canCancel() {
	    // True only after a failed result: in mode 0, or in mode 3 once status has reached 99.
	    if ((mode == 3 && status == 99 || mode == 0) && loadResult == 1) {
	      return true;
	    }
	    return false;
	  }
	  
	  /**
	   * Drops references held by this screen; later paints that reach a dropped image or font end
	   * in paint's catch.
	   */
	  private void releaseResources() {
		  font = null;
		  backCommand = null;
		  frameImages = null;
		  loadingIcon = null;
		  logoImage = null;
	  }
	  
	//====================================== 工具方法结束 ======================================
}
