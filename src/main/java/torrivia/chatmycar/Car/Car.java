/*
 * Holds a car plate as country, optional region and name, and converts between these parts and one
 * hyphen-joined string.
 */
package torrivia.chatmycar.Car;

import java.io.Serializable;

public class Car implements Serializable {

    private String country;
    private String region;
    private String name;

    public Car() {
    }

    public Car(String country, String region, String name) {
        this.country = country;
        this.region = region;
        this.name = name;
    }

    /**
     * Parses the hyphen-joined form: "PL-KR-123" gives country PL, region KR and name 123, while
     * "F-AB12" gives country F and name AB12 and leaves region null. A string without the needed
     * hyphen makes substring throw.
     */
    public Car(String carString){
        int i = carString.indexOf('-');
        country = carString.substring(0, i);
        if(!(country.equals("D")||country.equals("FIN")||country.equals("GR")||country.equals("HR")||country.equals("LV")||country.equals("LT")||country.equals("L")||country.equals("M")||country.equals("A")||country.equals("PL")||country.equals("SK")||country.equals("SLO")||country.equals("CZ")||country.equals("H"))){
            name=carString.substring(i + 1);
        }else{
            // countries whose plates carry a region part: COUNTRY-REGION-NAME
            String rest = carString.substring(i + 1);
            i = rest.indexOf('-');
            region=rest.substring(0, i);
            name=rest.substring(i + 1);
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reverses the string constructor, since a null region drops the middle part; a Car parsed
     * from a string converts back to that same string.
     */
    public String convertToString(){
        if(region==null)
            return country+"-"+name;
        return country+"-"+region+"-"+name;
    }
}
