/*
 * An AsyncTask that fetches one fixed URL off the main thread through the deviceInfo field's
 * fetchUrl; deviceInfo must be set before execute.
 */
package com.beldedex.adlib.device;

import android.os.AsyncTask;

class CityFetchTask extends AsyncTask<Void, Integer, String> {

    DeviceInfo deviceInfo;

    @Override
    protected String doInBackground(Void... params) {
        return fetchCity(params);
    }

    protected String fetchCity(Void... params){
        String cityResultString = deviceInfo.fetchUrl("http://city.ip138.com/ip2city.asp");
        return cityResultString;
    }
}
