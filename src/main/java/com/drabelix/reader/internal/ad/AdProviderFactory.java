/*
 * Maps an ad type code string to a new ad provider. Only "28004" yields the Baidu provider; a null
 * or empty code, the other listed codes and any unknown code all fall back to the Tencent
 * provider.
 */
package com.drabelix.reader.internal.ad;

import android.content.Context;
import android.text.TextUtils;

public class AdProviderFactory {
    private Context context;
    public AdProviderFactory(Context context){
        this.context = context;
    }
    /**
     * Each call builds a fresh provider bound to the factory's context, so no provider state
     * carries over between calls.
     */
    public AdProvider createProvider(String type){
        if(TextUtils.isEmpty(type)){//没返回类型的都默认使用广点通
            return new TencentAdProvider(context);
        }else if("28004".equals(type)){//百度信息流
            return new BaiduAdProvider(context);
        }else if("28001".equals(type)){
            return new TencentAdProvider(context);
        }else if("28003".equals(type)){
            return new TencentAdProvider(context);
        }else if("28002".equals(type)){
            return new TencentAdProvider(context);
        }
        return new TencentAdProvider(context);
    }

}
