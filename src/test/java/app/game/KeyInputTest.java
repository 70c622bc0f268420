/*
 * Checks that KeyInput turns raw key codes into a queue of characters tagged with press or release
 * event types, and that in text-entry mode digit keys cycle through the letters the constructor's
 * ^-separated layout gives them.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The phone's keys as the game's events, and multi-tap text entry. */
public class KeyInputTest
{
    private final KeyInput input = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");

    private void tap(int keyCode)
    {
        input.keyPressed(keyCode);
        input.keyReleased(keyCode);
    }

    @Test
    public void motorolaKeyCodesBecomeQueuedActions()
    {
        // A press and release of -20 queue two entries, both char 2, typed 0 then 1.
        input.keyPressed(-20);
        input.keyReleased(-20);
        input.keyPressed('5');
        assertEquals((char) 2, input.nextKey());
        assertEquals(0, input.eventType);
        assertEquals((char) 2, input.nextKey());
        assertEquals(1, input.eventType);
        assertEquals('5', input.nextKey());
        assertFalse(input.hasKeys);
        input.nextKey();
        // Reading an empty queue reports event type -100.
        assertEquals(-100, input.eventType);
    }

    @Test
    public void multiTapTypesLettersAndOnlyTheClearKeyIsQueued() throws Exception
    {
        input.setTextEntry(true);
        tap('2');
        tap('2');
        tap('2');
        assertEquals("C", input.typedText.toString());
        tap('3');
        assertEquals("CD", input.typedText.toString());
        // Waiting over a second ends the pending letter, so the next tap types a new D instead of
        // cycling it.
        Thread.sleep(1100);
        tap('3');
        assertEquals("CDD", input.typedText.toString());
        assertFalse(input.hasKeys);
        input.keyPressed(-8);
        assertTrue(input.hasKeys);
        assertEquals('\t', input.nextKey());
    }
}
