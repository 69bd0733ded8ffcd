/*
 * Public-field holder for a diary list item; isShown is true only when the int shown equals 1.
 */
package com.dordalio.couplediary2.models.datas;

public class DiaryItemData {
    public int question_idx;
    public int idx;
    public String question;
    public String registration;
    public int order_num;
    public int my;
    public int shown;
    public int wrote_num;

    public boolean isShown() {
        return shown == 1;
    }
}
