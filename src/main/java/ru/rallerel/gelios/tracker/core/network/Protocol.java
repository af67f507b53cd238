/*
 * Builds and parses the '#TYPE#seconds#payload' text lines sent over the connection. Each create
 * method formats one message with the English locale, so digits and decimal points stay ASCII.
 * Position and black-box messages share one encoder that turns a position into semicolon fields,
 * with fixed NA placeholders. parseAnswer splits an incoming line back into header, time and
 * payload.
 */
package ru.rallerel.gelios.tracker.core.network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

public class Protocol {
    final public static Logger logger = LoggerFactory.getLogger(Protocol.class.getSimpleName());

    /**
     * Example: "#AL#1#ok" gives the groups "AL", "1" and "ok"; the type has one to three letters
     * and the second field is a single digit.
     */
    public static final Pattern pattern = Pattern.compile("#([A-Za-z]{1,3})#([0-9])#(.*)");

    public static String createLoginMessage(String uniqueId, String password) {
        // Time is in epoch seconds; a null password is sent as "NA", e.g. "#L#<seconds>#abc;NA".
        return String.format(Locale.ENGLISH, "#L#%d#%s;%s", System.currentTimeMillis() / 1000, uniqueId, password == null ? "NA" : password);
    }

    public static String createAnswerMessage(long time, int msgID) {
        return String.format(Locale.ENGLISH, "#AM#%d#%d", time, msgID);
    }

    public static String createPositionMessage(long time, Position position) {
        return String.format(Locale.ENGLISH, "#D#%d#%s", time, positionToString(position));
    }

    /**
     * Positions are joined with '|', with none after the last; an empty list gives "#B#<time>#".
     */
    public static String createBlackBox(long time, List<Position> positionList) {
        StringBuilder builder = new StringBuilder();
        int size = positionList.size();
        for (int i = 0; i < size; i++) {
            builder.append(positionToString(positionList.get(i)));
            if (i < size - 1) {
                builder.append("|");
            }
        }
        return String.format(Locale.ENGLISH, "#B#%d#%s", time, builder.toString());
    }

    private static String positionToString(Position position) {
        // Position time is in seconds and is formatted in UTC as ddMMyy;HHmmss.
        Date date = new Date(position.getTime() * 1000);
        SimpleDateFormat timeFormat = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        double lat = position.getLatitude();
        double lon = position.getLongitude();
        // Degrees plus decimal minutes: -55.75 becomes 55 and 0.75*60, giving "5545.00000;S".
        // %08.5f pads the minutes to eight characters, e.g. "03.00000".
        String latitude = String.format(Locale.ENGLISH, "%02d%08.5f;%c", (int) Math.abs(lat), (Math.abs(lat) % 1) * 60, lat < 0 ? 'S' : 'N');
        // Same scheme with three degree digits: 37.5 gives "03730.00000;E".
        String longitude = String.format(Locale.ENGLISH, "%03d%08.5f;%c", (int) Math.abs(lon), (Math.abs(lon) % 1) * 60, lon < 0 ? 'W' : 'E');
        // Speed is scaled by 3.6 and truncated (10.0 becomes 36); bearing and altitude are
        // truncated to ints.
        return String.format(Locale.ENGLISH, "%s;%s;%s;%d;%d;%d;NA;NA;NA;NA;;NA;NA", timeFormat.format(date), latitude, longitude, (int) (position.getSpeed() * 3600.0 / 1000.0), (int) position.getBearing(), (int) position.getAltitude());
    }

    /**
     * The payload is size, package number, package count, UTC date and time, then the file name.
     */
    public static String createPhotoHeader(int size, int package_num, long package_count,long time, String file_name) {
        Date date = new Date(time*1000);
        SimpleDateFormat timeFormat = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String res = String.format(Locale.ENGLISH, "%d;%d;%d;%s;%s", size, package_num,package_count, timeFormat.format(date),file_name);
        logger.debug("createPhotoHeader: " + res);
        return  String.format(Locale.ENGLISH, "#I#%d#%s", time, res);
    }

    public static String createMessage(long time, TextMessage textMessage) {
        return String.format(Locale.ENGLISH, "#M#%d#%s", time, textMessage.getText());
    }

    public static String createPingMessage(long time) {
        // Carries no payload, so the line ends with '#'.
        return String.format(Locale.ENGLISH, "#P#%d#", time);
    }

    public static Answer parseAnswer(String data){
        // The limit of 4 keeps any '#' inside the payload; the leading '#' makes col[0] empty.
        // Example: "#AL#1#ok" gives header "AL", time 1 and data "ok". Fewer than three '#' throws
        // ArrayIndexOutOfBoundsException, and a non-numeric time throws NumberFormatException.
        String[] col = data.split("#", 4);
        System.out.println("### TEST parseAnswer" + col[3]);
        return new Answer(col[1],Long.parseLong(col[2]),col[3]);

    }

    public static class Answer{

        String header;
        long time;
        String data;

        public Answer(String header,long time,String data){
            this.header = header;
            this.time = time;
            this.data = data;
        }

        public String getHeader(){
            return header;
        }

        public long getTime(){
            return time;
        }

        public String getData(){
            return data;
        }

        @Override
        public String toString() {
            return "Answer{" +
                    "header='" + header + '\'' +
                    ", time=" + time +
                    ", data=" + data +
                    '}';
        }
    }
}
