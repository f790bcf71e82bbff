/*
 * Checks the settings store: integers written under a key read back under any casing, loadSettings
 * restores the saved value over a later write, and a corrupted record or unknown key reads 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void intsRoundTripThroughTheRecordStoreUnderKeysThatIgnoreCase() {
        MidletDriver.start();
        AntGameCanvas.writeSettingInt("Test.Value", -5);
        assertEquals(-5, AntGameCanvas.readSettingInt("TEST.VALUE"));
        // 0x12345678 has four different bytes, so any byte-order mistake would show in the value
        // read back.
        AntGameCanvas.writeSettingInt("test.value", 0x12345678);
        assertEquals(0x12345678, AntGameCanvas.readSettingInt("Test.Value"));

        AntGameCanvas.saveSettings();
        AntGameCanvas.writeSettingInt("Test.Value", 5);
        assertTrue(AntGameCanvas.loadSettings());
        assertEquals(0x12345678, AntGameCanvas.readSettingInt("Test.Value"));
    }

    @Test
    public void aBrokenChecksumOrAMissingKeyReadsZero() {
        AntGameCanvas.writeSettingInt("Test.Broken", 9);
        // findSetting gives the stored bytes, and changing the byte at index 4 must make the
        // checksum fail.
        AntGameCanvas.findSetting("test.broken")[4]++;
        assertEquals(0, AntGameCanvas.readSettingInt("Test.Broken"));
        assertEquals(0, AntGameCanvas.readSettingInt("Test.Missing"));
    }
}
