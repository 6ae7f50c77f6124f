/*
 * Carries a search request and its answer: paging, a date period, sort keys, the found items, a
 * running sum and a small set of string key-value attributes. Every field starts with a non-null
 * default, and the two- and three-argument constructors replace page, period and sort with the
 * given values, which may be null. Attributes are stored as an array of two-element string arrays
 * and searched in order.
 */
package ru.seltevo.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SearchResult<L> {
    private Page page = new Page();
    private Period period = new Period();
    private List<L> list = new ArrayList<L>();
    private String[] sort = new String[0];
    private String[][] attrs = new String[0][0];
    private BigDecimal sum = BigDecimal.ZERO;

    public SearchResult() { }

    public SearchResult(Period period, Page page) {
        this();
        setPeriod(period);
        setPage(page);
    }

    public SearchResult(Period period, Page page, String[] sort) {
        this();
        setPage(page);
        setSort(sort);
        setPeriod(period);
    }

    @XmlElement
    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    @XmlElement
    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public void setList(List<L> list) {
        this.list = list;
    }

    @XmlElement
    public List<L> getList() {
        return this.list;
    }

    @XmlElement
    public String[] getSort() {
        return sort;
    }

    public void setSort(String[] sort) {
        this.sort = sort;
    }

    /**
     * @param key - не может быть null, иначе метод ничего не делает
     * @param value - не может быть null, иначе метод ничего не делает
     */
    public void setAttribute(String key, String value){
        if (key != null && value != null) {
            boolean found = false;
            // An existing key has its value replaced in place. Otherwise the array is copied into
            // a new one a single slot longer, with the new pair at the end, so insertion order is
            // kept and this method never adds a second pair for a key. Each stored pair needs a
            // non-null key, because equals is called on it.
            for (final String[] attr: this.attrs) {
                if (attr[0].equals(key)) {
                    attr[1] = value;
                    found = true;
                    break;
                }
            }

            if (!found){
                int i = 0;
                final String[][] array = new String[this.attrs.length+1][];
                for (final String[] attr: this.attrs) {
                    array[i++] = attr;
                }
                array[i] = new String[]{ key, value };
                this.attrs = array;
            }
        }
    }

    /**
     * Returns the value of the first pair whose key matches, or null for a null or absent key.
     */
    public String getAttribute(String key) {
        String value = null;
        if (key != null) {
            for (final String[] attr: this.attrs) {
                if (attr[0].equals(key)) {
                    value = attr[1];
                    return value;
                }
            }       
            return value;
        }
        return value;
    }

    public void setAttributes(String[][] attrs){
        this.attrs = attrs;
    }

    @XmlElement
    public String[][] getAttributes() {
        return this.attrs;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

}
