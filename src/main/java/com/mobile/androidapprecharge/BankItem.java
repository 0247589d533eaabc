/*
 * Holds a bank's name and id, which are written only through its two setters.
 */
package com.mobile.androidapprecharge;

public class BankItem {
    private String bankName;
    private String bankId;

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }
}
