/*
 * Holds the descriptive metadata of a book available offline, as plain public string fields plus a
 * version number. The single constructor copies its arguments and derives the language from the
 * path. toString joins the fields for logging.
 */
package com.valrovo.reader.engine.data;

public final class OfflineBook {
    public String title;
    public String author;
    public String year;

    public String coverPath;
    public String picPath;

    public String isbn;
    public String publisher;
    public String edition;
    public String translator, editor;
    public String path;

    public String size;
    public String category;
    public String format;

    public String summary;
    public String language;

    public String releaseDate;
    public int version;

    /**
     * The language is taken from the path, which has the form "digits-ll-...".
     */
    public OfflineBook(String title, String author, String year, String path, String publisher,
                       String isbn, String edition, String format, String size, String coverPath,
                       String translator, String editor, String category, String picPath,
                       String summary, String releaseDate, int version) {
        this.title = title;
        this.translator = translator;
        this.editor = editor;
        this.category = category;
        this.author = author;
        this.coverPath = coverPath;
        this.picPath = picPath;
        this.path = path;
        this.isbn = isbn;
        this.year = year;
        this.publisher = publisher;
        this.edition = edition;
        this.format = format;
        this.size = size;
        this.summary = summary;
        // The regex replace keeps the two characters between the first two dashes, so
        // "12-en-novel" gives "en". A path that does not match is kept whole as the language, and
        // a null path throws NullPointerException. The pattern is not anchored, so text before the
        // digits stays: "a/12-en-x" gives "a/en".
        this.language = this.path.replaceAll("\\d+-(..)-.*", "$1");
        this.releaseDate = releaseDate;
        this.version = version;
    }

    @Override
    public final String toString() {
        // Fields appear in constructor argument order rather than declaration order, with language
        // inserted after summary.
        String info = "[OfflineBook] ";
        info += title + ", ";
        info += author + ", ";
        info += year + ", ";
        info += path + ", ";
        info += publisher + ", ";
        info += isbn + ", ";
        info += edition + ", ";
        info += format + ", ";
        info += size + ", ";
        info += coverPath + ", ";
        info += translator + ", ";
        info += editor + ", ";
        info += category + ", ";
        info += picPath + ", ";
        info += summary + ", ";
        info += language + ", ";
        info += releaseDate + " ";
        info += "version: " + version;
        return info;
    }
}
