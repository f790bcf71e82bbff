/*
 * Checks measureText's pixel widths: digits and spaces count, other characters such as x count 0,
 * and an empty string measures 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeasureTextTest {
    @Test
    public void digitsAndSpacesHaveWidthsAndOtherCharactersNone() {
        assertEquals(15, AntGameCanvas.measureText("10"));
        assertEquals(19, AntGameCanvas.measureText("1 2x"));
        assertEquals(0, AntGameCanvas.measureText(""));
    }
}
