package ru.seltevo.bgbilling.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

/**
 * Контейнер для абстрактной транзакции
 *
 */
public class BGAbstractTransaction extends Id {
    /**
     * -1 marks an id that has not been set.
     */
    private int paymentId = -1;
    private int contractId = -1;
    private Date createDate = null;
    private Date transactionDate = null;
    private String status = null;
    private String transactionId = null;
    private String contractTitle = null;
    private String contractComment = null;
    /**
     * Starts at zero rather than null, but toString still handles a null set later.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private boolean autopayment = false;

    /**
     * Конструктор.
     */
    public BGAbstractTransaction() {
        super();
    }

    /**
     * Идентификатор контракта.
     *
     * @return идентификатор контракта.
     */
    @XmlAttribute
    public int getContractId() {
        return contractId;
    }

    /**
     * Установить идентификатор контракта.
     *
     * @param contractId идентификатор контракта.
     */
    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    /**
     * Идентификатор платежа.
     *
     * @return идентификатор платежа.
     */
    @XmlAttribute
    public int getPaymentId() {
        return paymentId;
    }

    /**
     * Установить идентификатор платежа.
     *
     * @param paymentId идентификатор платежа.
     */
    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    /**
     * Дата создания транзакции.
     *
     * @return дата создания транзакции.
     */
    @XmlAttribute
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Установить дату создания транзакции.
     *
     * @param createDate дата создания транзакции.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Дата осуществления транзакции.
     *
     * @return дата осуществления транзакции.
     */
    @XmlAttribute
    public Date getTransactionDate() {
        return transactionDate;
    }

    /**
     * Установить дату осуществления транзакции.
     *
     * @param transactionDate дата осуществления транзакции.
     */
    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    /**
     * Получить идентификатор транзакции.
     *
     * @return идентификатор транзакции.
     */
    @XmlAttribute
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Установить идентификатор транзакции.
     *
     * @param transactionId идентификатор транзакции.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Получить заголовок контракта.
     *
     * @return заголовок контракта.
     */
    @XmlAttribute
    public String getContractTitle() {
        return contractTitle;
    }

    /**
     * Установить заголовок контракта.
     *
     * @param contractTitle заголовок контракта.
     */
    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }

    /**
     * Получить комментарий контракта.
     *
     * @return комментарий контракта
     */
    public String getContractComment() {
        // Unlike most getters here, this has no @XmlAttribute. The same holds for isAutopayment.
        return contractComment;
    }

    /**
     * Установить комментарий контракта.
     *
     * @param contractComment комментарий контракта.
     */
    public void setContractComment(String contractComment) {
        this.contractComment = contractComment;
    }

    /**
     * Получить сумму.
     *
     * @return сумма.
     */
    @XmlAttribute
    public BigDecimal getSum() {
        return sum;
    }

    /**
     * Установить сумму.
     *
     * @param sum сумма.
     */
    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    /**
     * Получить статус.
     *
     * @return статус.
     */
    @XmlAttribute
    public String getStatus() {
        return status;
    }

    /**
     * Установить статус.
     *
     * @param status статус.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isAutopayment() {
        return autopayment;
    }

    public void setAutopayment(boolean autopayment) {
        this.autopayment = autopayment;
    }

    @Override
    public String toString() {
        // Relies on Id.toString() ending in the two characters " }". They are cut off so these
        // fields land inside the same object, and the object is closed again at the end.
        StringBuilder buf = new StringBuilder(super.toString());
        buf.setLength(buf.length() - 2);
        buf.append(", \"paymentId\" : ");
        buf.append(getPaymentId());
        buf.append(", \"contractId\" : ");
        buf.append(getContractId());
        buf.append(", \"contractTitle\" : ");
        buf.append(contractTitle == null ? "null" : "\"" + contractTitle + "\"");
        buf.append(", \"createDate\" : ");
        buf.append(createDate == null ? "null" : "\"" + createDate + "\"");
        buf.append(", \"transactionId\" : ");
        // contractComment and autopayment are not written at all.
        buf.append(transactionId == null ? "null" : "\"" + transactionId + "\"");
        buf.append(", \"transactionDate\" : ");
        buf.append(transactionDate == null ? "null" : "\"" + transactionDate + "\"");
        buf.append(", \"sum\" : ");
        buf.append(sum == null ? "null" : "\"" + sum + "\"");
        buf.append(", \"status\" : ");
        buf.append(status == null ? "null" : "\"" + status + "\"");
        buf.append(" }");
        return buf.toString();
    }
}
