/*
 * Holds one server record as public string fields; toString returns only Hostname, so lists show
 * the host name.
 */
package com.dratelio.securevpn.activities;

class ServerHeroku {

    public String Hostname;
    public String _id;
    public String Operator;
    public String LogType;
    public String CountryShort;
    public String CountryLong;
    public String img;
    public String message;
    @Override
    public String toString() {

        return this.Hostname;
    }


}
