/*
 * Holds paging parameters for a data request. The caller supplies a one-based page index and a
 * page size. After the data is counted, setRecordCount fills in the total record count and derives
 * the page count from it. The same state yields the offset of the first record, a MySQL-style
 * LIMIT clause and a JSON-like string. Static helpers read the same four values back from the
 * attributes of a DOM element.
 */
package ru.seltevo.common.model;

import javax.xml.bind.annotation.XmlAttribute;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Набор исходных и результирующих параметров, определяющих параметры
 * отображения набора данных на клиенте
 * <UL>
 * <LI>В качестве исходных параметров передаются только {@link #pageIndex} и {@link #pageSize},</LI>
 * <LI>после выполнения обработки данных, на сервере заполняется информация об общем количестве страниц {@link #pageCount} и записей {@link #recordCount}</LI>
 * </UL>
 */
public class Page{
    /**
     * ограничивает список одной страницей, содержащей более
     * 2 биллионов записей
     */
    public static final Page INFINITE = new Page(0, Integer.MAX_VALUE);
    /**
     * These attribute names are shared by the static DOM readers and by toString, so renaming one
     * changes both the element format that is read and the text that is produced.
     */
    public static final String RECORD_COUNT = "recordCount";
    public static final String PAGE_COUNT = "pageCount";
    public static final String PAGE_INDEX = "pageIndex";
    public static final String PAGE_SIZE = "pageSize";
    /**
     * размер страницы
     */
    private int pageSize = 0;
    /**
     * номер текущей страницы
     */
    private int pageIndex = 0;
    /**
     * всего страниц в отрезке данных
     */
    private int pageCount = 0;
    /**
     * всего записей в отрезке данных
     */
    private int recordCount = 0;

    public Page() {
        super();
    }

    public Page(int pageIndex, int pageSize) {
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
    }

    @XmlAttribute
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @XmlAttribute
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @XmlAttribute
    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageFirstRecordNumber() {
        // Converts the one-based index to a zero-based offset: index 3 with size 20 gives 40, and
        // any index of zero or below gives 0.
        return getPageIndex() <= 0 ? 0 : (getPageIndex()-1) * getPageSize();
    }

    @XmlAttribute
    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
        if (recordCount > 0 && this.pageSize > 0) {
            // Rounds up so that a partial last page still counts: 45 records at size 20 give
            // ceil(2.25) = 3.
            this.pageCount = (int) Math.ceil((double) recordCount / (double) this.pageSize);
        } else {
            // Zero or negative record counts, or a size that is not positive, still report one
            // page.
            this.pageCount = 1;
        }
    }

    public String sqlLimit() {
        final StringBuilder result = new StringBuilder(40);
        // Returns an empty string unless both index and size are positive, which leaves the
        // caller's query unlimited; index 3 and size 20 give " LIMIT 40, 20", with a leading space
        // so it can be appended to SQL.
        if (this.pageIndex>0 && this.pageSize>0) {
            result.append(" LIMIT ");
            result.append((this.pageIndex-1)*this.pageSize);
            result.append(", ");
            result.append(this.pageSize);
        }
        return result.toString();
    }

    public static int getRecordCount(Element element){
        // Each static reader returns -1 when the element is null; otherwise it parses the matching
        // attribute with Utils.parseInt, passing -1 as the second argument for record count and
        // page size but 1 for page index and page count.
        int result = -1;
        if (element != null){
            result = Utils.parseInt(element.getAttribute(RECORD_COUNT), -1);
        }
        return result;
    }

    public static int getPageIndex(Element element){
        int result = -1;
        if (element != null){
            result = Utils.parseInt(element.getAttribute(PAGE_INDEX), 1);
        }
        return result;
    }

    public static int getPageSize(Element element){
        int result = -1;
        if (element != null){
            result = Utils.parseInt(element.getAttribute(PAGE_SIZE), -1);
        }
        return result;
    }

    public static int getPageCount(Element element){
        int result = -1;
        if (element != null){
            result = Utils.parseInt(element.getAttribute(PAGE_COUNT), 1);
        }
        return result;
    }

    @Override
    public String toString(){
        // Builds text such as { "pageSize" : 20, "pageIndex" : 3, "pageCount" : 3, "recordCount" :
        // 45 }, using the name constants as keys.
        final StringBuilder buf = new StringBuilder();
        buf.append("{ \"");
        buf.append(PAGE_SIZE);
        buf.append("\" : ");
        buf.append(pageSize);
        buf.append(", \"");
        buf.append(PAGE_INDEX);
        buf.append("\" : ");
        buf.append(pageIndex);
        buf.append(", \"");
        buf.append(PAGE_COUNT);
        buf.append("\" : ");
        buf.append(pageCount);
        buf.append(", \"");
        buf.append(RECORD_COUNT);
        buf.append("\" : ");
        buf.append(recordCount);
        buf.append(" }");
        return buf.toString();
    }

}
