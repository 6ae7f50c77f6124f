package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.xml.MapAdapters;

/**
 * IdTitle is registered here so that JAXB can bind it as an item of the generic list.
 */
@XmlRootElement()
@XmlSeeAlso(IdTitle.class)
public class Result<L> {
    /**
     * Список результатов
     */
    @XmlElementWrapper(name = "data")
    @XmlElements(@XmlElement(name = "item"))
    protected List<L> list;

    /**
     * page используется в запросах для постраничного вывода
     */
    @XmlElement
    protected Page page;

    /**
     * Дополнительные данные, предназначенные для клиента.
     */
    @XmlElement
    @XmlJavaTypeAdapter(MapAdapters.StringMapAdapter.class)
    protected HashMap<String, Object> attributes = new HashMap<>();

    public Result() {
    }

    public Result(List<L> list) {
        // Here and in the default constructor the page stays null. The list also stays null in the
        // default constructor.
        this.list = list;
    }

    public Result(List<L> list, Page page) {
        this.list = list;
        this.page = page;
    }

    /**
     * The getters are transient, so list, page and attributes are bound only through the annotated
     * fields.
     */
    @XmlTransient
    public List<L> getList() {
        return this.list;
    }

    public void setList(List<L> list) {
        this.list = list;
    }

    /**
     * Получить Object из Map хранилища аттрибутов. Завязка на название ключа
     * @param key - ключ
     * @return
     *     <li>если ключ не найден, то вернёт null</li>
     *     <li>если найдено значение, то вернёт значение, null в том числе</li>
     */
    public Object getAttribute(String key){
        // A missing key and a key mapped to null both return null. Use getAttributes().containsKey
        // to tell them apart.
        return this.attributes.get(key);
    }

    /**
     *
     * @param <K> - конкретный класс, в который будет приведено значение
     * @param key - ключ
     * @param aClass - конкретный класс, в который будет приведено значение
     * @return
     *     <li>если ключ не найден, то вернёт null</li>
     *     <li>если найдено значение, то вернёт значение, null в том числе</li>
     * @see #getAttribute(String)
     */
    public <K> K getAttribute(String key, Class<K> aClass){
        // A value of another type throws ClassCastException. A null value passes the cast.
        return aClass.cast(this.attributes.get(key));
    }

    public void setAttribute(String key, Object value){
        this.attributes.put(key, value);
    }

    @XmlTransient
    public Map<String, Object> getAttributes() {
        // Returns the live map, so changes made through it change this result.
        return this.attributes;
    }

    @XmlTransient
    public Page getPage() {
        return this.page;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
