/*
 * Reply holding eggscount as a string beside the ret and token fields inherited from JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 送神圣彩蛋响应信息
 */
public class AddBookEggResponse extends JsonResponse {
    @Expose
    private String eggscount;

    public String getEggscount() {
        return eggscount;
    }

    public void setEggscount(String eggscount) {
        this.eggscount = eggscount;
    }
}
