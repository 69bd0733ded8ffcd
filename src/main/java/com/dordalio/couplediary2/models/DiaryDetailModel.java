/*
 * Empty model class whose shared instance WriteFragment fetches.
 */
package com.dordalio.couplediary2.models;

public class DiaryDetailModel {
}
