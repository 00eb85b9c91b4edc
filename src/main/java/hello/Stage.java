/*
 * Reads a stage file byte by byte into text rows, one row per line.
 */
package hello;

import java.io.InputStream;
import java.util.Vector;

/**
 * One stage: its 1-based number and the rows of its file "/stage" + index + ".txt", one line per
 * map row: '#' wall, '+' crate, '.' floor, 'P' start, 'E' exit under a crate.
 */
public class Stage {

    int index;
    String[] rows;

    public Stage(int index) {
        this.index = index;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream("/stage" + index + ".txt");
            int c;
            while ((c = in.read()) != -1) {
                // Lines split on '\n' and any '\r' is dropped, so both kinds of line end work;
                // each byte becomes one char.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        // A last line without a newline is still kept; an empty one is not.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        rows = new String[lines.size()];
        lines.copyInto(rows);
    }
}
