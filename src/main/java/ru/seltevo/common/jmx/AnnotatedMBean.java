/*
 * Exposes any object as a JMX dynamic MBean. Attributes and operations come from the
 * MBeanAttribute and MBeanOperation annotations on its public methods and fields. newInstance
 * scans the class once and builds two sorted maps, name to attribute entry and name to operation
 * entry. The DynamicMBean methods then serve every JMX read, write and invoke by reflection
 * through those maps. Static register helpers build an ObjectName from the class and place the
 * wrapper on an MBeanServer. The other static helpers read, write, invoke and list MBeans on the
 * platform server as plain strings.
 */
package ru.seltevo.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Holds the wrapped object and the two lookup maps, which newInstance builds. Nothing changes them
 * after construction, so every later call sees the same set of attributes and operations.
 */
public class AnnotatedMBean implements DynamicMBean {

    /**
     * One exposed operation, keyed in operationMap by the plain method name.
     */
    static class MBeanOperationEntry {
        Method method;
        String description;
        
        /**
         * The platform class derives the signature and return type from the reflected method, so
         * only the description is supplied here.
         */
        public MBeanOperationInfo toInfo() {
            return new MBeanOperationInfo(description, method);
        }
    }

    /**
     * One exposed attribute, made from any mix of a getter, a setter and a public field found
     * under the same derived name.
     */
    static class MBeanAttributeEntry {
        String name;
        Method getter;
        Method setter;
        Field field;
        String description;
        
        /**
         * A setter method takes precedence over the field. Every reflection failure, including an
         * exception thrown by the setter itself, reaches the JMX caller as a ReflectionException.
         */
        public void set(Object bean, Object value) throws ReflectionException, AttributeNotFoundException {
            if ( setter != null ) {
                try {
                    setter.invoke(bean, value);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                } catch (InvocationTargetException e) {
                    throw new ReflectionException(e);
                }
            } else if ( field != null ) {
                try {
                    field.set(bean, value);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                }
            } else {
                throw new AttributeNotFoundException("Set attribute not supported for " + name);
            }
        }
        
        /**
         * Mirrors set: the getter is preferred and the field is the fallback. An entry with
         * neither reports the attribute as not found.
         */
        public Object get(Object bean) throws AttributeNotFoundException, ReflectionException {
            if ( getter != null ) {
                try {
                    return getter.invoke(bean);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                } catch (InvocationTargetException e) {
                    throw new ReflectionException(e);
                }
            } else if ( field != null ) {
                try {
                    return field.get(bean);
                } catch (IllegalArgumentException e) {
                    throw new ReflectionException(e);
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                }
            } else {
                throw new AttributeNotFoundException(name);
            }
        }

        /**
         * The type comes from the getter when present, otherwise from the field. The attribute
         * counts as writable with a setter or with a non-final field. The is-flag is set only for
         * getters whose name starts with "is". When the helper rejects the description, the
         * attribute name is shown instead.
         */
        public MBeanAttributeInfo toInfo() {
            Class<?> type = (getter != null ? getter.getReturnType() : field.getType());
            boolean isWritable = (setter != null || (field != null && (field.getModifiers() & Modifier.FINAL) == 0));
            return new MBeanAttributeInfo(name, type.getName(), Utils.notEmptyString( description ) ?  description : name, true, isWritable, 
                    getter != null && getter.getName().startsWith("is"));
        }
    }

    private static final Logger logger = Logger.getLogger(AnnotatedMBean.class);

    private final Object bean;
    private final SortedMap<String, MBeanAttributeEntry> attributeMap;
    private final SortedMap<String, MBeanOperationEntry> operationMap;

    /**
     * The maps are stored as given, not copied. They must not be changed while the MBean is
     * registered.
     */
    public AnnotatedMBean(Object bean, SortedMap<String, MBeanAttributeEntry> attributeMap, SortedMap<String, MBeanOperationEntry> operationMap) {
        this.bean = bean;
        this.attributeMap = attributeMap;
        this.operationMap = operationMap;
    }

    /**
     * Builds the maps in three passes. First, annotated methods become operations or attribute
     * entries. Second, unannotated public accessors fill in the missing half of an attribute that
     * already exists. Third, annotated public fields are attached. The passes must run in this
     * order, because the second pass only completes entries made by the first.
     */
    public static AnnotatedMBean newInstance(Object o) {
        Class<?> clazz = o.getClass();
        SortedMap<String, MBeanAttributeEntry> attributeMap = new TreeMap<>();
        SortedMap<String, MBeanOperationEntry> operationMap = new TreeMap<>();
        // A set backed by a LinkedHashMap keeps insertion order and drops a method seen twice,
        // because getMethods also returns inherited methods already added from a superclass.
        Set<Method> methodList = Collections.newSetFromMap(new LinkedHashMap<Method, Boolean>());
        // collect class and interface methods up the hierarchy
        for (Class<?> clazz2 = clazz; clazz2 != null && !clazz2.equals(Object.class); clazz2 = clazz2.getSuperclass()) {
            // Interface methods are collected separately because getAnnotation on an implementing
            // method does not see annotations declared on the interface's copy of it.
            for (Class<?> iface : clazz2.getInterfaces()) {
                methodList.addAll(Arrays.asList(iface.getMethods()));
            }
            methodList.addAll(Arrays.asList(clazz2.getMethods()));
        }

        // parse operations and attributes
        for (Method m : methodList) {
            // operations
            MBeanOperation mBeanOperation = m.getAnnotation(MBeanOperation.class);
            if ( mBeanOperation != null) {
                MBeanOperationEntry operation = new MBeanOperationEntry();
                operation.method = m;
                operation.description = mBeanOperation.description();
                // Operations are keyed by name alone, so an overloaded method that is met later
                // replaces the earlier one.
                operationMap.put(m.getName(), operation);
                // A method carrying both annotations is handled only as an operation.
                continue;
            }

            // getter, setter
            MBeanAttribute mBeanAttribute = m.getAnnotation(MBeanAttribute.class);
            if (mBeanAttribute == null) {
                continue;
            }

            boolean getter=false, setter=false;
            String name = m.getName();

            // The name is classified in a fixed order: getX, isX, any other non-void method with
            // no arguments, setX, and then any other void method with one argument. For example,
            // getFooBar becomes attribute "fooBar" as a getter, while size() stays "size" as a
            // getter.
            if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3)) && m.getParameterTypes().length == 0) {
                name = name.substring(3, 4).toLowerCase() + name.substring(4);
                getter = true;
            } else if (name.startsWith("is") && Character.isUpperCase(name.codePointAt(2)) && m.getParameterTypes().length == 0) {
                name = name.substring(2, 3).toLowerCase() + name.substring(3);
                getter = true;
            } else if ( m.getReturnType() != void.class && m.getParameterTypes().length == 0) {
                getter = true;
            } else if (name.startsWith("set") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3))) {
                name = name.substring(3, 4).toLowerCase() + name.substring(4);
                setter = true;
            } else if ( m.getReturnType() == void.class && m.getParameterTypes().length == 1) {
                setter = true;
            }
            // Annotated methods that match none of these shapes, such as a method with two
            // arguments, are ignored.
            if ( !getter && !setter ) continue;

            MBeanAttributeEntry attribute = attributeMap.get(name);
            if (attribute == null) {
                attribute = new MBeanAttributeEntry();
                attribute.name = name;
                attributeMap.put(name, attribute);
            }
            if (getter) {
                attribute.getter = m;
            } else {
                attribute.setter = m;
            }
            // The first non-blank description wins. An annotated setter and an annotated getter of
            // the same attribute do not overwrite each other's text.
            if ( Utils.isBlankString(attribute.description))
                attribute.description = mBeanAttribute.description();
        }

        // parse getters and setters
        for (Method m : clazz.getMethods()) {
            boolean getter=false, setter=false;
            String name = m.getName();
            if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3)) && m.getParameterTypes().length == 0) {
                name = name.substring(3, 4).toLowerCase() + name.substring(4);
                getter = true;
            } else if (name.startsWith("is") && Character.isUpperCase(name.codePointAt(2)) && m.getParameterTypes().length == 0) {
                name = name.substring(2, 3).toLowerCase() + name.substring(3);
                getter = true;
            } else if ( m.getReturnType() != void.class && m.getParameterTypes().length == 0) {
                getter = true;
            } else if (name.startsWith("set") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3))) {
                name = name.substring(3, 4).toLowerCase() + name.substring(4);
                setter = true;
            } else if ( m.getReturnType() == void.class && m.getParameterTypes().length == 1) {
                setter = true;
            }
            // This overwrites an accessor that the first pass already set under the same name.
            // With two candidates, the one getMethods returns last decides.
            if ( getter || setter ) {
                MBeanAttributeEntry attribute = attributeMap.get(name);
                if (attribute != null) {
                    if (getter) {
                        attribute.getter = m;
                    } else {
                        attribute.setter = m;
                    }
                }
            }
        }

        // extend for fields
        for (Field f : clazz.getFields()) {
            MBeanAttribute mBeanAttribute = f.getAnnotation(MBeanAttribute.class);
            if (mBeanAttribute == null) {
                continue;
            }

            MBeanAttributeEntry attribute = attributeMap.get(f.getName());
            if (attribute == null) {
                attribute = new MBeanAttributeEntry();
                attribute.name = f.getName();
                attributeMap.put(attribute.name, attribute);
            }
            attribute.field = f;
            if ( Utils.isBlankString(attribute.description))
                attribute.description = mBeanAttribute.description();
        }
        return new AnnotatedMBean(o, attributeMap, operationMap);
    }

    /**
     * Registers on the platform server, and appends a numeric suffix if the name is already taken.
     */
    public static ObjectName register(Object annotatedBean) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        return register(mbs, annotatedBean);
    }

    /**
     * Registers on the platform server under the exact name plus the given key list, for example
     * "name=x". A clash is not retried and ends with null.
     */
    public static ObjectName register(Object annotatedBean, String suffix) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        return register(mbs, annotatedBean, suffix, false);
    }

    public static ObjectName register(MBeanServer mbs, Object annotatedBean) {
        return register(mbs, annotatedBean, null, true);
    }

    /**
     * The object name is the package, then ":type=" and the simple class name. For example,
     * a.b.Foo with name "id=1" gives "a.b:type=Foo,id=1". Every failure is logged, and null is
     * returned instead of throwing.
     */
    private static ObjectName register(MBeanServer mbs, Object annotatedBean, String name, boolean autoSuffix) {
        try {
            AnnotatedMBean annotatedMBean = AnnotatedMBean.newInstance(annotatedBean);

            // Do not register empty MBeans
            if ( annotatedMBean.attributeMap.size() == 0 && annotatedMBean.operationMap.size() == 0 ) {
                // An object with no annotated members is not registered, and the caller gets null.
                return null;
            }

            Class<?> clazz = annotatedBean.getClass();
            String type = clazz.getPackage().getName();
            if ( Utils.isBlankString(clazz.getSimpleName())) {
                // usually anonymous class
                type += ":type=" + clazz.getName().substring(clazz.getPackage().getName().length()+1); 
            } else {
                type += ":type=" + clazz.getSimpleName();
            }
            if ( Utils.notBlankString(name) ) {
                type += "," + name;
            }

            if ( !autoSuffix ) {
                // exact name
                ObjectName objectName = new ObjectName(type);
                logger.info("Register MBean " + type);
                mbs.registerMBean(annotatedMBean, objectName);
                return objectName;
            } else {
                // find free suffix index
                for (int i=0; i<100; i++) {
                    try {
                        ObjectName objectName = new ObjectName(type + (i > 0 ? "-" + i : ""));
                        mbs.registerMBean(annotatedMBean, objectName);
                        logger.info("Register MBean " + type);
                        return objectName;
                    } catch (InstanceAlreadyExistsException e) {
                    }
                }
                return null;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // Lookup is exact and case-sensitive on the derived name, for example "fooBar" and not
        // "FooBar".
        MBeanAttributeEntry entry = attributeMap.get(attribute);
        if (entry == null) {
            throw new AttributeNotFoundException(attribute);
        }

        // Follows the same getter-then-field order as the entry's get method.
        if ( entry.getter != null ) {
            try {
                return entry.getter.invoke(bean);
            } catch (IllegalArgumentException e) {
                throw new ReflectionException(e);
            } catch (IllegalAccessException e) {
                throw new ReflectionException(e);
            } catch (InvocationTargetException e) {
                throw new ReflectionException(e);
            }
        } else if ( entry.field != null ) {
            try {
                return entry.field.get(bean);
            } catch (IllegalArgumentException e) {
                throw new ReflectionException(e);
            } catch (IllegalAccessException e) {
                throw new ReflectionException(e);
            }
        } else {
            throw new AttributeNotFoundException(attribute);
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        // Writing through a field that is final, or through a setter whose parameter type does not
        // match the value, fails inside set as a ReflectionException.
        MBeanAttributeEntry entry = attributeMap.get(attribute.getName());
        if (entry == null) {
            throw new AttributeNotFoundException(attribute.getName());
        }
        entry.set(bean, attribute.getValue());
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) {
        // Walks attributeMap, so results come in sorted name order. An attribute whose read fails
        // is logged and left out of the list, and no exception is raised.
        AttributeList result = new AttributeList();
        for (Map.Entry<String, MBeanAttributeEntry> e : attributeMap.entrySet()) {
            try {
                result.add(new Attribute(e.getKey(), e.getValue().get(bean)));
            } catch ( Exception ex ) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
     */
    public AttributeList setAttributes(AttributeList attributes) {
        // Only the attributes actually set are returned.
        AttributeList result = new AttributeList();
        // Each attribute is handled independently. A failure is logged and does not stop the
        // attributes that follow it.
        for ( Attribute attribute : attributes.asList() ) {
            try {
                MBeanAttributeEntry entry = attributeMap.get(attribute.getName());
                if (entry == null) {
                    throw new AttributeNotFoundException(attribute.getName());
                }
                entry.set(bean, attribute.getValue());
                result.add(attribute);
            } catch ( Exception e ) {
                logger.error(e.getMessage());
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // The operation is found by actionName alone. params go to the method as given, so their
        // count and types must fit its one registered overload.
        MBeanOperationEntry operation = operationMap.get(actionName);
        if ( operation == null ) {
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }

        try {
            return operation.method.invoke(bean, params);
        } catch ( Exception e ) {
            // An exception thrown inside the operation also arrives here, wrapped in
            // InvocationTargetException and then in ReflectionException.
            throw new ReflectionException(e);
        }
    }

    /* (non-Javadoc)
     * @see javax.management.DynamicMBean#getMBeanInfo()
     */
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
        List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
        for (Map.Entry<String, MBeanAttributeEntry> e : attributeMap.entrySet()) {
            try {
                // An entry whose info cannot be built is logged and omitted, so it stays invisible
                // to JMX clients while the others still appear.
                attributes.add(e.getValue().toInfo());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        for (Map.Entry<String, MBeanOperationEntry> e : operationMap.entrySet()) {
            try {
                operations.add(e.getValue().toInfo());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        // No constructors or notifications are advertised, and the class name of the wrapped
        // object serves as the MBean class name.
        return new MBeanInfo(bean.getClass().getName(), "description", attributes.toArray(new MBeanAttributeInfo[attributes.size()]), new MBeanConstructorInfo[0], operations.toArray(new MBeanOperationInfo[operations.size()]), new MBeanNotificationInfo[0]);
    }   
    
    /**
     * String.valueOf turns a null attribute value into the text "null". Errors are logged and then
     * thrown again to the caller.
     */
    public static String mbeanGet(String objectName, String attribute) throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            return String.valueOf( mbs.getAttribute(new ObjectName(objectName), attribute) );
        } catch ( Exception e ) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * The attribute's declared type is taken from the server's MBeanInfo so that the text value
     * can be converted before it is set. For example, the type "double" turns "2.5" into a Double.
     * A type matching no branch, or an attribute that is not found, leaves the value as a String.
     */
    public static String mbeanSet(String objectName, String attribute, String value) throws Exception {
        logger.info("mbeanSet " + objectName + " " + attribute + " to " + value);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            String type = "";
            for ( MBeanAttributeInfo i : mbs.getMBeanInfo(new ObjectName(objectName)).getAttributes() ) {
                if ( attribute.equals(i.getName()) ) {
                    type = i.getType();
                    break;
                }
            }
            Object v = value;
            // Each branch is a substring test, so it matches both the wrapper class name and the
            // primitive name. Earlier branches are tested first.
            if ( type.contains("java.lang.Double") || type.contains("double") ) {
                v = Utils.parseDouble(value, 0.0d);
            } else if ( type.contains("java.lang.Float") || type.contains("float") ) {
                v = Utils.parseFloat(value, 0f);
            } else if ( type.contains("java.lang.Boolean") || type.contains("boolean") ) {
                v = Utils.parseBoolean(value, false);
            } else if ( type.contains("java.lang.Integer") || type.contains("int") ) {
                v = Utils.parseInt(value);
            } else if ( type.contains("java.lang.Long") || type.contains("long") ) {
                v = Utils.parseLong(value);
            }
            logger.info("Setting " + objectName + " " + attribute + " to " + v + " (" + v.getClass().getName() + ")");
            mbs.setAttribute(new ObjectName(objectName), new Attribute(attribute, v));
            // Returns the value read back after the write, so the caller sees what the MBean
            // actually stored.
            return mbeanGet(objectName, attribute);
        } catch ( Exception e ) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Invokes an operation with no arguments and an empty signature. A null result is returned as
     * "null".
     */
    public static String mbeanInvoke(String objectName, String operationName) throws Exception {
        logger.info("mbeanInvoke " + objectName + " " + operationName);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(objectName);
        return String.valueOf(mbs.invoke(name, operationName, new Object[0], new String[0]));
    }
    
    public static String mbeanInfo(String objectNameString) throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = new ObjectName(objectNameString);
        StringBuilder sb = new StringBuilder();
        mbeanInfo(mbs, objectName, sb);
        return sb.toString();
    }
    
    /**
     * Writes one line per attribute, with name, type, current value or a marker, writability and
     * description, then one line per operation. The final setLength removes the trailing newline,
     * which assumes at least the "Operations:" header line was written.
     */
    private static void mbeanInfo(MBeanServer mbs, ObjectName objectName, StringBuilder sb) throws Exception {
        MBeanInfo info = mbs.getMBeanInfo(objectName);
        sb.append("MBean ").append(objectName).append('\n');
        sb.append("Attributes:\n");
        for ( MBeanAttributeInfo i : info.getAttributes() ) {
            sb.append("  ").append(i.getName()).append("\t\t").append(i.getType()).append('\t');
            if ( i.isReadable() ) {
                try {
                    // Read failures are reported in place as "notSupported", so one broken
                    // attribute does not stop the listing.
                    sb.append(mbs.getAttribute(objectName, i.getName())).append('\t');
                } catch ( Exception ex ) {
                    sb.append("notSupported").append('\t');
                }
            } else {
                sb.append("notReadable").append('\t');
            }
            if ( i.isWritable() ) {
                sb.append("writable, ");
            } else {
                sb.append("notWritable, ");
            }
            sb.append(i.getDescription()).append('\n');
        }
        sb.append("Operations:\n");
        for ( MBeanOperationInfo i : info.getOperations() ) {
            sb.append("  ").append(i.getName()).append("\t\t").append(i.getReturnType()).append('\t')
                .append(i.getDescription()).append('\n');
        }
        sb.setLength(sb.length() - 1);
    }
    
    public static String mbeanQuery(String objectNameString) throws Exception {
        StringBuilder sb = new StringBuilder();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = null;
        if ( Utils.notBlankString(objectNameString) ) {
            objectName = new ObjectName(objectNameString);
        } else {
            // A blank pattern defaults to every MBean whose domain starts with "ru.".
            objectName = new ObjectName("ru.*:*");
        }
        for ( ObjectName name : mbs.queryNames(objectName, null) ) {
            mbeanInfo(mbs, name, sb);
            // Blocks are separated by a blank line. The trim below removes only one of the two
            // trailing newlines, so a non-empty result ends with a single newline.
            sb.append("\n\n");
        }
        if ( sb.length() > 0 ) sb.setLength(sb.length() - 1);
        return sb.toString();
    }
    
    /**
     * Prints every MBean on the platform server, because "*:*" matches all domains and keys.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(mbeanQuery("*:*"));
    }
}
