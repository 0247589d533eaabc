/*
 * Bean for one payment request row, made of nine string fields, each with a getter and a setter.
 * UserPaymentRequest fills one instance from each Recharge element of the backend's XML reply. The
 * values stay as text, exactly as the reply gave them, so nothing is parsed, checked or formatted
 * here.
 */
package com.mobile.androidapprecharge;

public class PaymentRequest {
    private String payId;
    private String userName;
    private String paymentMode;
    /**
     * The amount is kept as text, not as a number, so any arithmetic on it has to parse it first.
     */
    private String amount;
    private String balanceType;
    private String bankName;
    private String accountNo;
    /**
     * This is the raw text of the reply's Date tag, not a parsed date, so ordering rows by it
     * compares strings.
     */
    private String date;
    private String tranNo;

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTranNo() {
        return tranNo;
    }

    public void setTranNo(String tranNo) {
        this.tranNo = tranNo;
    }
}
