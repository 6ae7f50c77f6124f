/*
 * Checks the model classes: XML round trips through JAXB, Page arithmetic and SQL limits, Period
 * construction and natural order, and the Id helpers with a small tree built on AbstractTreeNode.
 */
package ru.seltevo.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class ModelTest {

    @SuppressWarnings("unchecked")
    private static <T> T xml(T value) throws Exception {
        Class<T> type = (Class<T>) value.getClass();
        JAXBContext ctx = JAXBContext.newInstance(type);
        StringWriter out = new StringWriter();
        ctx.createMarshaller().marshal(new JAXBElement<T>(new QName("x"), type, value), out);
        return ctx.createUnmarshaller().unmarshal(new StreamSource(new StringReader(out.toString())), type).getValue();
    }

    @Test
    public void xmlAndBack() throws Exception {
        Page page = new Page(2, 10);
        page.setRecordCount(25);
        Result<IdTitle> result = new Result<>(Arrays.asList(new IdTitle(1, "a"), new IdTitle(2, "b")), page);
        result.setAttribute("sum", new BigDecimal("1.50"));
        result = xml(result);
        assertEquals("b", result.getList().get(1).getTitle());
        assertEquals(3, result.getPage().getPageCount());
        // The BigDecimal attribute comes back as its text, 1.50. The page count is derived again
        // from 25 records at 10 per page, giving 3.
        assertEquals("1.50", result.getAttribute("sum"));

        LocalDateTime from = LocalDateTime.of(2024, 1, 31, 23, 59, 58);
        assertEquals(from, xml(new PeriodWithTime(from, null)).getLocalDateTimeFrom());
        assertEquals(Map.of("k", "v"), xml(new MapHolder<>(Map.of("k", "v"))).getMap());

        Period feb = new Period(LocalDate.of(2024, 2, 1), LocalDate.of(2024, 2, 29));
        SearchResult<IdTitle> search = new SearchResult<>(feb, new Page());
        search.setAttribute("a", "1");
        search = xml(search);
        assertEquals(LocalDate.of(2024, 2, 29), search.getPeriod().getLocalDateTo());
        assertEquals("1", search.getAttribute("a"));
    }

    @Test
    public void pageCountsAndLimits() {
        Page page = new Page(3, 20);
        page.setRecordCount(45);
        assertEquals(3, page.getPageCount());
        // 45 records at 20 per page make 3 pages. Page 3 starts at (3 - 1) * 20 = 40, so the limit
        // is 40, 20 and the zero-based first record is 40.
        assertEquals(" LIMIT 40, 20", page.sqlLimit());
        assertEquals(40, page.getPageFirstRecordNumber());
        page.setRecordCount(0);
        // With no records there is still one page, and the infinite page adds no LIMIT.
        assertEquals(1, page.getPageCount());
        assertEquals("", Page.INFINITE.sqlLimit());
    }

    @Test
    public void periodDaysAndOrder() {
        // Month 1 is February, as in Calendar. Days 0 to 31 come out as February 1 to 28, with the
        // end held to the month's last day.
        Period feb = new Period(2023, 1, 0, 31);
        assertEquals(LocalDate.of(2023, 2, 1), feb.getLocalDateFrom());
        assertEquals(LocalDate.of(2023, 2, 28), feb.getLocalDateTo());

        Period open = new Period((LocalDate) null, null);
        Period fromFeb = new Period(LocalDate.of(2023, 2, 1), null);
        Period march = new Period(LocalDate.of(2023, 3, 1), LocalDate.of(2023, 3, 2));
        List<Period> list = new ArrayList<>(Arrays.asList(march, feb, fromFeb, open));
        list.sort(null);
        // The open period comes first, then periods sort by start; of the two starting February 1,
        // the open-ended one comes first.
        assertEquals(Arrays.asList(open, fromFeb, feb, march), list);
    }

    static class N extends AbstractTreeNode<N> {
        N(int id, N... children) {
            this.id = id;
            this.children = Arrays.asList(children);
        }
    }

    @Test
    public void idMapsSetsAndTree() {
        List<IdTitle> list = Arrays.asList(new IdTitle(1, "a"), new IdTitle(2, "b"), new IdTitle(1, "c"));
        Map<Integer, IdTitle> map = Id.newMap(list);
        assertEquals(2, map.size());
        assertEquals("c", map.get(1).getTitle());
        // newMap keeps the last item for the repeated id 1, which is c. newIdList keeps every id
        // in list order, duplicates included.
        assertEquals(Arrays.asList(1, 2, 1), Id.newIdList(list));
        assertNotEquals(new Id(1), new IdTitle(1, "a"));

        N tree = new N(1, new N(2, new N(3)), new N(4));
        // toList walks the tree depth first, each node before its children, giving 1, 2, 3, 4.
        assertEquals(Arrays.asList(1, 2, 3, 4), Id.newIdList(tree.toList()));
    }
}
