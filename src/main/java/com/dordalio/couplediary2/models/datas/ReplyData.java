/*
 * Public-field holder for one reply record; it has no methods.
 */
package com.dordalio.couplediary2.models.datas;

public class ReplyData {
    public int idx;
    public int my;
    public String content;
    public int user_idx;
    public String registration_date;
    public String nickname;
}
