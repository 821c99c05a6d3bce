/*
 * Plain holder for one chapter's cover URL, text and inclusive page range.
 */
package dbm.xavier.dbm;

public class Chapter {
    public String   cover;
    public String   description;
    public String   title;
    public int      pageCount;
    public int      number;
    public int      start;
    public int      end;
}
