/*
 * Public-field holder for one detailed diary entry; it has no methods.
 */
package com.dordalio.couplediary2.models.datas;

public class DetailDiaryItemData {
    public int idx;
    public int my;
    public int question_idx;
    public String registration;
    public String content;
    public int order_num;
    public String nickname;
}
