package com.galnotor.pasajero.activities;

// Una opción de MoreOptionsActivity: su texto, el nombre con que se devuelve y si está marcada
public class lst_item_class {

    private String name;
    private String paramName;
    private boolean selected;

    public lst_item_class(String name, String paramName, boolean selected) {
        this.name = name;
        this.paramName = paramName;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getParamName() {
        return paramName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
