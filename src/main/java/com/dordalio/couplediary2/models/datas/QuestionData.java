/*
 * Public-field holder for one question record; it has no methods.
 */
package com.dordalio.couplediary2.models.datas;

public class QuestionData {
    public int idx;
    public int type;
    public int good;
    public int my;
    public String language;
    public String content;
}
