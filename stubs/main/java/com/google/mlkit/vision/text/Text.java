// Stand-in for com.google.mlkit.vision.text.Text of Google ML Kit (not served by the registries here):
// recognized text as blocks of lines of elements (words).
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carries only text at each level, without the bounding boxes, corner points and languages that ML
 * Kit's blocks, lines and elements have; fromPlainText builds the tree by splitting a string, so
 * "a b\n\nc" gives two blocks, the first a line of elements a and b, with getText "a b\nc".
 */
public class Text {
    private final String text;
    private final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = Collections.unmodifiableList(blocks);
    }

    /** Splits plain OCR output: blocks at blank lines, lines at line breaks, elements at spaces. */
    public static Text fromPlainText(String s) {
        List<TextBlock> blocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (String para : (s == null ? "" : s).split("\\n\\s*\\n")) {
            List<Line> lines = new ArrayList<>();
            for (String l : para.split("\\n")) {
                String lt = l.trim();
                if (lt.isEmpty()) continue;
                List<Element> elems = new ArrayList<>();
                for (String w : lt.split("\\s+")) {
                    elems.add(new Element(w));
                }
                lines.add(new Line(lt, elems));
            }
            if (lines.isEmpty()) continue;
            StringBuilder bt = new StringBuilder();
            for (Line l : lines) {
                if (bt.length() > 0) bt.append('\n');
                bt.append(l.getText());
            }
            blocks.add(new TextBlock(bt.toString(), lines));
            if (all.length() > 0) all.append('\n');
            all.append(bt);
        }
        return new Text(all.toString(), blocks);
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final String text;
        private final List<Line> lines;

        public TextBlock(String text, List<Line> lines) {
            this.text = text;
            this.lines = Collections.unmodifiableList(lines);
        }

        public String getText() {
            return text;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final List<Element> elements;

        public Line(String text, List<Element> elements) {
            this.text = text;
            this.elements = Collections.unmodifiableList(elements);
        }

        public String getText() {
            return text;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;

        public Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
