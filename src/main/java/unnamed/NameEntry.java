/*
 * Multi-tap text entry on a phone keypad. Each of eight key bits maps to a group of letters ending
 * in a digit from 2 to 9, and pressing the same key again within the repeat window replaces the
 * pending character with the next one in the group. paint polls the keys and counts the window
 * down, so it must run once per frame. After 10 frames without a press, the character is committed
 * and the cursor moves on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class NameEntry
{

    /**
     * Row i is the cycle for key index i; pressKey wraps with modulo, so the 4- and 5-letter rows
     * both loop.
     */
    static final char[][] keyChars =
    {
        {
            'a', 'b', 'c', '2'
        },
        {
            'd', 'e', 'f', '3'
        },
        {
            'g', 'h', 'i', '4'
        },
        {
            'j', 'k', 'l', '5'
        },
        {
            'm', 'n', 'o', '6'
        },
        {
            'p', 'q', 'r', 's', '7'
        },
        {
            't', 'u', 'v', '8'
        },
        {
            'w', 'x', 'y', 'z', '9'
        }
    };
    private int maxLength;
    StringBuffer value = new StringBuffer("\u5495\u565c");
    private int keyPressCount;
    private int lastKey = -1;
    /**
     * The cursor starts just past the preset text; -1 means it sits before the first character.
     */
    private int cursorIndex = value.length();
    private int blinkCounter;

    public NameEntry(int length)
    {
        maxLength = length;
        // -1 means no character is pending, a value above 0 counts down frames, and 0 commits the
        // pending character on the next paint.
        repeatTimer = -1;
    }

    public void paint(Graphics g, int x, int y)
    {
        // read keypad
        pollKeys();

        // draw cursor

        if (cursorIndex == -1)
        {
            // draw at beginning
            g.setColor(0xffffff);
            if (blinkCounter % 2 == 0)
            {
                g.drawRect(x, y, 1, g.getFont().getHeight());
            }

        }

        // Only the characters up to cursorIndex are drawn. While a character is pending, the last
        // one is shown inverted, black on a white box.
        for (int i = 0; i <= cursorIndex; i++)
        {

            g.setColor(0xffffff);
            if (i == cursorIndex)
            {
                // hilight last
                if (repeatTimer > 0)
                {

                    final char c = value.charAt(value.length() - 1);
                    g.fillRect(x - 1, y, g.getFont().charWidth(c) + 2, g.getFont().getHeight());
                    g.setColor(0x0);
                }
                else if (blinkCounter % 2 == 0)
                {
                    // draw after char
                    if (value.length() > i)
                    {
                        g.drawRect(x + g.getFont().charWidth(value.charAt(i)) + 1, y, 1, g.getFont().getHeight());
                    }
                    else
                    {
                        g.drawRect(x + 1, y, 1, g.getFont().getHeight());
                    }
                }
            }
            // draw character
            if (value.length() > i)
            {
                g.drawChar(value.charAt(i), x, y, 0);
                x += g.getFont().charWidth(value.charAt(i)) + 1;
            }
        }

        if (repeatTimer > 0)
        {
            repeatTimer--;
        }
        else if (repeatTimer == 0)
        {
            // The commit advances the cursor but never past maxLength - 1. Clearing lastKey makes
            // the next press of the same key start a new character.
            if (cursorIndex < maxLength - 1)
            {
                cursorIndex++;
            }
            repeatTimer = -1;
            lastKey = -1;
        }

        blinkCounter++;

    }

    int repeatTimer=-1;

    private void pressKey(int i)
    {
        // For example, pressing key 0 three times within the window gives 'a', then 'b', then 'c';
        // a fourth press gives '2', and a fifth gives 'a' again.
        if (lastKey != i)
        {
            keyPressCount = 0;

            char keyChar=keyChars[i][keyPressCount % keyChars[i].length];
            // If a different key is pressed while a character is still pending, that character is
            // kept and the new one is appended after it.
            if (repeatTimer>=0 && cursorIndex<maxLength-1) {
            	value.append(keyChar);
            	cursorIndex++;
            }
            else if (cursorIndex < maxLength - 1)
            {
                value.append(keyChar);

                cursorIndex = value.length() - 1;
            }
            else if (cursorIndex == maxLength - 1)
            {
                // When the text is at full length, the character at the cursor is replaced instead
                // of the text growing.
                if (value.length() > cursorIndex)
                {
                    value.deleteCharAt(cursorIndex);
                }
                value.append(keyChar);

            }
        }
        else
        {
            // keep pressing
            keyPressCount++;
            char keyChar=keyChars[i][keyPressCount % keyChars[i].length];
            if (value.length() > cursorIndex)
            {
                value.deleteCharAt(cursorIndex);
            }
            value.append(keyChar);
        }
        lastKey = i;
        // Every press restarts the 10-frame window.
        repeatTimer = 10;
    }

    private void pollKeys()
    {
        // Only one key is handled per call, with the first matching bit in this list taking
        // priority.
        if (GameCanvas.consumeKeyPress(64))
        {
            pressKey(0);
        }
        else if (GameCanvas.consumeKeyPress(128))
        {
            pressKey(1);
        }
        else if (GameCanvas.consumeKeyPress(256))
        {
            pressKey(2);
        }
        else if (GameCanvas.consumeKeyPress(512))
        {
            pressKey(3);
        }
        else if (GameCanvas.consumeKeyPress(1024))
        {
            pressKey(4);
        }
        else if (GameCanvas.consumeKeyPress(2048))
        {
            pressKey(5);
        }
        else if (GameCanvas.consumeKeyPress(4096))
        {
            pressKey(6);
        }
        else if (GameCanvas.consumeKeyPress(8192))
        {
            pressKey(7);
        }
        else if (GameCanvas.consumeKeyPress(4) && cursorIndex >= 0)
        {
            // backspace one character
            if (value.length() > cursorIndex)
            {
                // This deletes the character at the cursor if there is one; otherwise the cursor
                // steps back and deletes the one before it. Any pending cycle is cancelled.
                value.deleteCharAt(cursorIndex);
            }
            else if (value.length() == cursorIndex)
            {
                cursorIndex--;
                if (value.length() > 0)
                {
                    value.deleteCharAt(cursorIndex);
                }
            }

            lastKey = -1;
            repeatTimer = -1;
        }
    }

    public String getText()
    {
        if (value.length() == 0)
        {
            // Empty input falls back to the default "name".
            return "name";
        }
        return value.toString();

    }
}
