/*
 * Checks the text that Protocol builds from Position objects, both a single position record and a
 * packet of several records, against fixed expected strings.
 */
package ru.rallerel.gelios.tracker.core.network;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rallerel.gelios.tracker.core.model.Position;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Bearing and altitude are fixed, so each expected record shows 90;150 and only time,
     * coordinates and speed vary.
     */
    private static Position position(long time, double latitude, double longitude, float speed) {
        Position position = new Position();
        position.setTime(time);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setSpeed(speed);
        position.setBearing(90);
        position.setAltitude(150);
        return position;
    }

    @Test
    public void positionRecordsCarryHemispheresAndSpeedInKmPerHour() {
        // Degrees become degrees and minutes: 55.5 gives 5530.00000 and 37.25 gives 03715.00000,
        // and a speed of 10 becomes 36.
        assertEquals("#D#1700172800#161123;221320;5530.00000;N;03715.00000;E;36;90;150;NA;NA;NA;NA;;NA;NA",
                Protocol.createPositionMessage(1700172800, position(1700172800, 55.5, 37.25, 10)));
        // Negative coordinates give S and W with the sign dropped, so -33.85 gives 3351.00000, and
        // a speed of 0.2 times 3.6 (0.72) comes out as 0.
        assertEquals("#D#1700172800#161123;221320;3351.00000;S;15112.00000;W;0;90;150;NA;NA;NA;NA;;NA;NA",
                Protocol.createPositionMessage(1700172800, position(1700172800, -33.85, -151.2, 0.2f)));
    }

    @Test
    public void aBlackBoxPacketHoldsExactlyItsRecordsInOrder() {
        String packet = Protocol.createBlackBox(1700172800, Arrays.asList(
                position(1700172800, 55.5, 37.5, 10), position(1700172801, 56.5, 38.5, 10)));
        // The limit of 4 keeps every '#' after the third inside the body, and the limit of -1
        // keeps trailing empty strings, so a stray trailing '|' would fail the count.
        String[] records = packet.split("#", 4)[3].split("\\|", -1);
        assertEquals(2, records.length);
        assertEquals("161123;221320;5530.00000;N;03730.00000;E;36;90;150;NA;NA;NA;NA;;NA;NA", records[0]);
        assertEquals("161123;221321;5630.00000;N;03830.00000;E;36;90;150;NA;NA;NA;NA;;NA;NA", records[1]);
    }
}
