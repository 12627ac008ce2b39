package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.engine.playw.olympic.Mid;

/**
 * Most state here is static, so it is shared across every instance of this canvas.
 */
public final class GameCanvas extends Canvas
{
	//#region --- Constants and Fields ---
public static byte screenState;
public static int   fieldOffset;
public static int   moves;
 

	// Strings
public static String[] driverNames;
	//--------------------------------------------------------------------------

	
public static MultiTapInput textInput = new MultiTapInput
		("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00D16^PQRS7^TUV8^WXYZ9^*^#");
		
public static TextRenderer font;
		
		// Sounds
public static  String menuMusicFile = "m_music.mid";
public static   String creditsMusicFile = "c.mid";
	//--------------------------------------------------------------------------
public short[][] pageTable = 
		{
		           {12, 13, 14,
		            15, 16, 17,
		            18
		           },

				   {20, 19},

				   {22, 23},

				   Mid.extraPage,

				   {24, 25},

				   {28, 29},

				   {26, 27},
				   
				   {34, 22, 35},

				   {43, 44, 45,
				    46
				   },

				   {47, 48, 49},

				   {62, 61},

				   {34, 22, 63}

		};
public short[] currentPage;
public byte[] buffer = new byte[4];
public int selectedIndex = -1;

/**
 * Seeded from the clock, so each run gets a different sequence.
 */
private static Random random = new Random(System.currentTimeMillis());
	//--------------------------------------------------------------------------
public static  SpriteSheet level;
public static int     gameSpeed = 1000;
public static int[] cornerFlags;
	//--------------------------------------------------------------------------

public static int requestCode;
	//--------------------------------------------------------------------------
	
public static byte[] byteTable;
	//--------------------------------------------------------------------------
	
	// Cheat code
public int codeIndex = 0;
public boolean cheatUnlocked = false;
/**
 * Entered in this order through checkCheatKey, with the progress kept in codeIndex.
 */
public char[] cheatCode = {'9', '7', '1', '0', '3'};
	//--------------------------------------------------------------------------

	// Game loop
public static boolean running;
public static boolean dirty;
public static long    endTime;
public static long    elapsed2;
public static int    elapsed;
	//--------------------------------------------------------------------------
	
public static String[]   dialogTexts;
public static Entity[]   entities;
public static int levelLoaded;
	//--------------------------------------------------------------------------
	//#endregion
	//#region --- Drawing ---
/**
   * Draws the transition board.
   * @param g graphics of the screen
   * @param animating whether each cell is drawn at its own size (true) or at the remaining size (false)
   */
public static void drawBoard(Graphics g, boolean animating)
{
    // byteTable holds rows of 11 cells, each 17 px square, plus one last byte used as a completion
    // flag; 144 bytes give 13 rows (i = 0..132).
    int y = 0;
    // stays true while every cell is fully grown
    boolean body1IsInGameplay = true;
    
    g.setColor(0);
    /// Draw the entire board
    for(int i = 0; i < byteTable.length -1; i += 11)
    {
        int x = 0;
        
        for(int j = 0; j < 11; x +=17, ++j)
        {
            // Positive cells are growing steps 1..17. Zero or negative cells have not started yet,
            // and they clear the completion flag.
            if(byteTable[i + j] > 0)
            {
                if (animating) {
                    if (byteTable[i+j] < 17) {
                        
                        body1IsInGameplay = false;
                    }
                    // Centres the square in its 17 px cell; for example, a step of 5 draws 5 px at
                    // offset 6.
                    int offset = (17-byteTable[i+j])>>1;
                    g.fillRect(x+offset, y+offset, byteTable[i+j],byteTable[i+j]);

                } else {
                    // Inverse drawing: a step of 5 draws 12 px at offset 2, so a fully grown cell
                    // (17) draws nothing.
                    g.fillRect(x + (byteTable[i + j] >> 1), y + (byteTable[i + j] >> 1), 17 - byteTable[i + j], 17 - byteTable[i + j]);
                }
               
            }
            else{
            	
				body1IsInGameplay = false;
				if (!animating) {
				// Cells that have not started are shown fully covered.
				g.fillRect(x, y, 17, 17);
				}
            }
        }
        y += 17;
    }
    
   // Set only when no cell is waiting and, while animating, none is below 17. advance reads this
   // flag.
   if (body1IsInGameplay) {
        byteTable[byteTable.length-1] = 1;
    }
}

/** Advances every cell by one step; returns true once the board is complete. */
public static boolean advance() {
	// The loop stops before the final flag byte, so it is never incremented.
	int i = 0;
	for (i = 0; i < byteTable.length - 1; i++)
	{
		if (byteTable[i] > 0) {
			if (byteTable[i] < 17)
				byteTable[i]++;
			else continue;
			
			byteTable[i] = byteTable[i] > 17 ? 17 : byteTable[i];
		} else {
			// Negative cells count up towards 0 as a start delay and only then start growing.
			byteTable[i]++;
		}
	}
	
	// Only drawBoard sets the flag, so completion is reported after the next draw.
	if(byteTable[byteTable.length-1] == 1) return true;
	else return false;

}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- Game Initialization ---
/** Fill the board with the starting step of every cell, in diagonal bands from the corners. */
private static void initBoard(boolean body0Up) {
    // Matches the size drawBoard expects: 13 rows of 11 plus the flag byte, which is cleared here.
    byteTable = new byte[12*12];
    byteTable[byteTable.length-1] = 0; 
    
    // Start delay per diagonal band. With body0Up, band 0 starts at once and band 11 waits 11
    // steps; otherwise band 0 waits 12 and band 11 waits 1.
    int n = (int) (body0Up ? 0 : 12);
    for(int i = 0; i < 12; ++i)
    {
        // For i >= 7, j starts at i-6 so the row distance i-j never exceeds 6, and the top and
        // bottom halves meet at row 6.
        int x0 = (i >= 7) ? i-7+1 : 0;
        
        for(int j = x0; (i-j >= 0) && (j < 6); ++j)
        {
            // Each (i, j) sets four mirrored cells: rows i-j and 12-(i-j), columns j and 10-j.
            // Column 5 is its own mirror.
            byteTable[(12-(i-j))*11 + j]   = (byte) (-1 * n);
            byteTable[((i-j))*11 + j]   = (byte) (-1 * n);
            
            byteTable[(12-(i-j))*11 + 10-j] = (byte) (-1 * n);
            byteTable[((i-j))*11 + 10-j] = (byte) (-1 * n);
            
        }
        
        n += body0Up ? 1 : -1;
    }
}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- User Input ---
/** Check for cheat codes. */
private void checkCheatKey(char keyCode) {
    // Once unlocked, further keys are ignored.
    if (cheatUnlocked) return;
    
    // A wrong key resets progress and is not taken as a new first key, so the keys 9 9 7 1 0 3 do
    // not unlock.
    if(keyCode == cheatCode[codeIndex]){
        if(++codeIndex == cheatCode.length){
            cheatUnlocked = true;
            codeIndex = 0;
        }
    }
    else codeIndex = 0;
}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- Game Loop ---
/** Main loop: runs fixed 40 ms logic steps and repaints when anything changed. */
public final void runLoop()
{
    textInput.clearQueue();
    
    // Reset the clock so the first step does not count time spent before the loop.
    elapsed2 = System.currentTimeMillis();
    elapsed = 0;
    running = true;
    
    while(running)
    {
        dirty = false;
        
        // milliseconds passed since last update
        elapsed += elapsedTick();
        
        // Fixed 40 ms steps. Each gain is capped at 160 ms, so one frame runs at most 4 steps.
        // Checking running lets a step end the loop at once.
        while((elapsed >= 40) && running)
        {
            dirty = true;
            
            tickGame();
            
            elapsed -= 40;
        }
        
        // Repaint only after at least one step ran.
        if(dirty)
        {
            repaint();
            serviceRepaints();
        }
        
        // sleep a bit to avoid over-using the CPU
        try {
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    textInput.clearQueue();
}

/** Milliseconds since the previous call, capped at 160; a gap over 2 s is reported to Mid. */
public static long elapsedTick()
{
    long timeNow;
    long result = (timeNow = System.currentTimeMillis()) - elapsed2;
    elapsed2 = timeNow;
    
    // endTime adds up the uncapped time.
    endTime += result;
    
    if(result > 2000) Mid.onStall();
    // The cap keeps a long stall from causing a burst of catch-up steps.
    return result < 160 ? result : 160;
}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- String Manipulation ---
/**
 * Parses a string into an array of strings split by a certain character.
 * The character itself isn't included in a result string.
 */
public static String[] split(String string, char split)
{
    Vector results = new Vector();
    
    int beginIndex = 0, slashIndex = string.indexOf(split);
    
    while(slashIndex >= 0)
    {
        String tmp = string.substring(beginIndex, slashIndex);
        // Empty pieces become null; for example, split("a,,b", ',') gives {"a", null, "b"} and an
        // empty input gives {null}.
        results.addElement(tmp.equals("") ? null : tmp);
        
        beginIndex = slashIndex+1;
        slashIndex = string.indexOf(split, beginIndex);
    }
    
    String tmp = string.substring(beginIndex, string.length());
    results.addElement(tmp.equals("") ? null : tmp);
    
    String[] result = new String[results.size()];
    
    for(int i = 0; i < result.length; i++)
    {
        result[i] = (String) results.elementAt(i);
    }
    
    return result;
}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- Data Transfer -------------------------------------------------
/** Write a request packet to the given stream. */
private void writeRequest(byte id, DataOutputStream out) throws IOException
{
    // The field order defines the packet layout.
    out.writeByte(id);
    
    EffectPlayer.prepareInfo();
    EffectPlayer.writeInfo(out);
    out.writeByte(5);
    out.write(Mid.toBytes(Mid.clientName));
    out.write(Mid.toBytes(Mid.clientVersion));
    
    // With no selection, cornerFlags[3] is sent, so cornerFlags needs at least 4 entries at that
    // point.
    if(selectedIndex == -1)
    {
        out.writeInt(cornerFlags[3]);
        out.writeByte(4);
    }
    else
    {
        out.writeInt(0);
        out.writeByte(0);
    }
}

/** Get number of records and levelLoaded counter; read records. */
private boolean readRecords(ByteArrayInputStream in) throws IOException
{
    DataInputStream in2 = new DataInputStream(in);
    
    // The count is a signed byte, so at most 127 records.
    byte numOfRecords = in2.readByte();
    
    // With no records, levelLoaded is not read and keeps its previous value.
    if(numOfRecords == 0) entities = new Entity[0];
    if(numOfRecords != 0)
    {
        levelLoaded = in2.readInt();
        
        entities = new Entity[numOfRecords];
        for(int i = 0; i < entities.length; i++)
        {
            entities[i] = new Entity();
            entities[i].id   = in2.readInt();
            
            // Reads from the raw stream. DataInputStream adds no buffering, so the position stays
            // shared with in2.
            entities[i].name = Mid.readString(in);
            
            byte[] code = new byte[3];
            in2.read(code);
            entities[i].code = new String(code);
            
            entities[i].stamp = in2.readLong();
            
            // An unused per-record int, read to stay aligned with the next record.
            in2.readInt();
        }
    }
    
    return true;
}
	//#endregion

	//--------------------------------------------------------------------------

	//#region --- Message Boxes ---
/** @return the number of the pressed button */
private int askChoice(String message)
{
    // Callers compare the result with 2.
    return MessageScreen.showModal(
        1, 1, 
        message.toCharArray(), driverNames[14].toCharArray(), font,
        this, 3
    );
}

/**
 * Show a simple animation with a line of message until corresponding thread finishes.
 * @param title the message shown while waiting
 * @param thread the thread to be waited to finish
 */
private void awaitTransfer(String title, Thread thread) throws Exception
{
    MessageScreen.runWhileLoading(title.toCharArray(), driverNames[14].toCharArray(), 
    		font, thread, this);
}

/** Show a message box. */
private void showMessage(String msg)
{
    MessageScreen.showModal(
        0, 1, msg.toCharArray(), driverNames[14].toCharArray(), 
        font, this, 1
    );
}

/**
 * Show a title string with a small input bar and get a string.
 * @param title the prompt
 * @param minLen minimum input length
 * @param maxLen maximum input length
 * @return string input or empty string
 */
private String decodeText(String title, int minLen, int maxLen)
{
    return MessageScreen.promptText(
        title.toCharArray(), driverNames[14].toCharArray(), 
        font, this, minLen, maxLen
    );
}
//#endregion
	//--------------------------------------------------------------------------

private static void closeTransfer(EffectPlayer transfer)
{
    // Each close is attempted on its own, so a failing input close still closes the connection. A
    // null transfer is allowed.
    if(transfer != null && transfer.input != null)
    {
        try
        {
            transfer.input.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    if(transfer != null && transfer.connection != null)
    {
        try
        {
            transfer.connection.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    System.gc();
}

/** Ask for the user name and send it to the server. */
private boolean requestDownload()
{
    Mid.userName = decodeText(dialogTexts[5], 3, 14);
    
    // An empty name sends nothing.
    if(!Mid.userName.equals("")) return retryDownload();
    else return false;
}

/** An instance of the connection process. */
private boolean retryDownload()
{
    boolean fail = false;
    EffectPlayer transfer = null;
    
    try
    {
        // Retries until handleStatus reports done; each attempt uses a fresh transfer.
        while(!fail)
        {
            // Create a stream to work with
            transfer = new EffectPlayer(2, new ByteArrayOutputStream());
            
            Thread thread = new Thread(transfer);
            // The name is in the buffer before the thread starts.
            transfer.output.write(Mid.userName.getBytes());
            thread.start();
            
            // Wait for the transfer to finish
            awaitTransfer(dialogTexts[6], thread);
            if(transfer.status == 0)
            {
                Mid.accountName = Mid.userName;
                Mid.saveSettings();

                closeTransfer(transfer);
                return true;
            }

            // handleStatus may prompt again through requestDownload, which re-enters this method.
            // That result is not passed back, so this call still returns false.
            fail = handleStatus(transfer);
            
            closeTransfer(transfer);
        }
    } 
    catch(Exception ex)
    {
        // -2 marks failures of this exchange, -3 those of fetchRecords.
        showMessage(new StringBuffer().append("-2: ").append(dialogTexts[7]).toString());
        
        closeTransfer(transfer);
        
        return false;
    }
    
    closeTransfer(transfer);
            
    return false;
}

/** Data exchange method */
private boolean fetchRecords(byte requestId)
{
    boolean done = false;
    EffectPlayer transfer = null;
    
    try
    {
        while(!done)
        {
            // Create a stream to work with
            transfer = new EffectPlayer(0, new ByteArrayOutputStream());
            
            Thread thread = new Thread(transfer);
            
            DataOutputStream out = new DataOutputStream(transfer.output);
            // The request is fully written before the thread starts.
            writeRequest(requestId, out);
            
            thread.start();
            
            // Wait for the transfer to finish
            awaitTransfer(dialogTexts[6], thread);
            
            out.close();
            
            if(transfer.status == 0)
            {
                // readRecords always returns true, so read failures arrive as exceptions caught
                // below.
                boolean result = readRecords(transfer.input);
                closeTransfer(transfer);
                return result;
            }

            done = handleStatus(transfer);
            
            closeTransfer(transfer);
        }
    } 
    catch(Exception ex)
    {
        showMessage(new StringBuffer().append("-3: ").append(dialogTexts[7]).toString());
        
        closeTransfer(transfer);
        
        return false;
    }
    
    closeTransfer(transfer);
    
    return false;
}

/**
 * Interpret and respond to the server exchange status code
 */
private boolean handleStatus(EffectPlayer transfer) throws Exception
{
    // true stops the caller's retry loop and false makes it try again. Status 0 is handled by the
    // callers and never reaches here.
    boolean done = false;
    
    switch(transfer.status)
    {
        case 1:
            showMessage(dialogTexts[9]);
            
            done = true;
            break;
            
        case 2:
            showMessage(dialogTexts[10]);
            
            requestDownload();
            
            done = true;
            break;
        
        case 3:
            // If button 2 is not chosen, done stays false and the exchange is retried.
            Mid.userName = Mid.readString(transfer.input).toUpperCase();
            
            if(askChoice(new StringBuffer()
                    .append(dialogTexts[11])
                    .append(" ").append(Mid.userName)
                    .toString()) == 2)
            {
                requestDownload();
                
                done = true;
            }
            
            break;
        
        case 4:
            Mid.accountName = Mid.readString(transfer.input).toUpperCase();
            Mid.saveSettings();
            
            showMessage(new StringBuffer()
                    .append(dialogTexts[13])
                    .append(" ").append(Mid.accountName)
                    .toString());
            
            done = true;
            break;
            
        case 5:
            showMessage(dialogTexts[12]);
            
            Mid.userName = "";
            
            done = true;
            break;
            
        case 6:
            // the server sends an error code byte
            if(askChoice(new StringBuffer()
                    .append((byte) transfer.input.read())
                    .append(": ").append(dialogTexts[7])
                    .append(". ").append(dialogTexts[14])
                    .toString()) == 2)
            {
                done = true;
            }

            break;

        default:
            if (askChoice(new StringBuffer()
                    .append(dialogTexts[7])
                    .append(". ").append(dialogTexts[14])
                    .toString()) == 2)
            {
                done = true;
            }

            break;
    }
    
    return done;
}

private static void sendRecordRequest() throws Exception
{
    // deviceCode is three decimal digits followed by hex pairs; for example, "042A1FF" gives id 42
    // and bytes {0xA1, 0xFF}.
    int midletId = Integer.parseInt(Mid.deviceCode.substring(0, 3));
    byte[] phoneId = hexToBytes(Mid.deviceCode.substring(3));
    
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out;
    (out = new DataOutputStream(bytes)).writeShort(midletId);
    out.write(phoneId);
    // write(int) sends only the low 8 bits.
    out.write(120);
    out.write(1);
    out.writeInt(1001);
    
        String querySubstring = Mid.toUrlText
            (Mid.encodeBytes(bytes.toByteArray()),
        false);
        
        ((MIDlet) Mid.instance).platformRequest
            (new StringBuffer()
                .append(Mid.serviceUrl).
                append("?dat=")
            .append(querySubstring).
            toString()
        );
    
    // Stops the main loop after handing the address to the platform.
    running = false;
}

private static byte[] hexToBytes(String hex)
{
    // An odd length drops the last digit. Values above 7F become negative; for example, "FF" gives
    // -1.
    byte[] bytes = new byte[hex.length() / 2];
    
    for(int i = 0; i < bytes.length; i++)
    {
        bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    
    return bytes;
}

/** One record received from the server. */
public static final class Entity
{
    /**
     * Filled by readRecords in stream order: id, name, code, stamp.
     */
    public int id;
    public String code;
    public String name;
    public long stamp;
}
}
