/*
 * Enumerates entry sources, each tied to a fixed string code returned by getValue; codes need not
 * match constant names, for example ReadDetail maps to rela_art.
 */
package com.evrovan.qudu.read;

public enum ReadEntrance {
    Push("push"),
    Collect("collect"),
    Share("share"),
    OtherApp("otherapp"),
    Search("search"),
    ReadDetail("rela_art"),
    GzhDetail("account_rec_art"),
    GzhNewsList("account_all_art"),
    ReadHistory("read_history"),
    Channel("channel"),
    ReadListCard("read_list_card"),
    ;

    private String value;

    ReadEntrance(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
