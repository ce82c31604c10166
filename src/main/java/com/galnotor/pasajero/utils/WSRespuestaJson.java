package com.galnotor.pasajero.utils;

import org.json.JSONObject;

// Respuesta JSON de un servicio web
public class WSRespuestaJson {

    private JSONObject json;

    public WSRespuestaJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
