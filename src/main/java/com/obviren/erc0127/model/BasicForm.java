/*
 * Mutable holder for one book entry: a book id, an entry id and two strings, with getters and
 * setters; the ids are boxed, so they may be null.
 */
package com.obviren.erc0127.model;

public class BasicForm {
    Long bookId;
    Long basicId;
    String basic;
    String trans;

    public BasicForm() {
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public Long getBasicId() {
        return basicId;
    }

    public void setBasicId(Long basicId) {
        this.basicId = basicId;
    }

    public String getBasic() {
        return basic;
    }

    public void setBasic(String basic) {
        this.basic = basic;
    }

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }
}
