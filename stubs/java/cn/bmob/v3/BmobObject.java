/*
 * Stand-in for Bmob's BmobObject: the base of a table's row class; the query fills its fields by name.
 */
package cn.bmob.v3;

public class BmobObject {
}
