/*
 * Stand-in for the weather service the watch's weather client (AWClient) calls, under /weather/ on
 * the loopback cloud stand-in (the "weather.service.url" setting points there). It keeps a small
 * table of places with their current conditions and daily forecasts and answers: geoposition
 * search (nearest place to "lat,lon"), current conditions of a place key, and the 1- or 5-day
 * forecast of a place key.
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves fixed weather JSON under /weather/ from a table of three places, reading only the q
 * parameter of the query. route drops the prefix and picks the answer by path: the geoposition
 * search takes q as "lat,lon" and returns the place with the smallest squared difference in
 * degrees, so any coordinates get some place. Current conditions and forecasts look up the key
 * after dropping a ".json" suffix, and answer an empty 404 for an unknown key or path. A forecast
 * has one day for "1day/" and five otherwise, each dated from today, and a JSONException becomes
 * an empty 500.
 */
public final class WeatherApi {
    /** One place the service knows. Temperatures are Fahrenheit. */
    static final class Place {
        final String key, postalCode, city, stateId, state, countryId, country;
        final double lat, lon;
        final int temp, realFeel, icon;
        final String text;
        final int[] highs, lows, dayIcons;

        Place(String key, String postalCode, String city, String stateId, String state,
                String countryId, String country, double lat, double lon, int temp, int realFeel,
                String text, int icon, int[] highs, int[] lows, int[] dayIcons) {
            this.key = key;
            this.postalCode = postalCode;
            this.city = city;
            this.stateId = stateId;
            this.state = state;
            this.countryId = countryId;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
            this.temp = temp;
            this.realFeel = realFeel;
            this.text = text;
            this.icon = icon;
            this.highs = highs;
            this.lows = lows;
            this.dayIcons = dayIcons;
        }
    }

    private static final List<Place> PLACES = new ArrayList<>();

    static {
        PLACES.add(new Place("348308", "60601", "Chicago", "IL", "Illinois", "US",
                "United States", 41.88, -87.63, 68, 66, "Partly sunny", 3,
                new int[] {72, 75, 70, 64, 66}, new int[] {55, 58, 54, 50, 49},
                new int[] {3, 1, 12, 6, 2}));
        PLACES.add(new Place("347628", "94103", "San Francisco", "CA", "California", "US",
                "United States", 37.77, -122.42, 61, 59, "Fog", 11,
                new int[] {64, 65, 63, 66, 67}, new int[] {52, 53, 51, 52, 54},
                new int[] {11, 4, 4, 1, 1}));
        PLACES.add(new Place("328328", "EC4M", "London", "LON", "London", "GB",
                "United Kingdom", 51.51, -0.13, 55, 52, "Light rain", 12,
                new int[] {57, 59, 58, 60, 56}, new int[] {46, 47, 45, 48, 44},
                new int[] {12, 7, 6, 3, 12}));
    }

    private WeatherApi() {}

    static void install(CloudServer server) {
        server.handle("/weather/", exchange -> {
            try {
                route(exchange);
            } catch (JSONException e) {
                CloudServer.reply(exchange, 500, "text/plain", new byte[0]);
            }
        });
    }

    private static void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().substring("/weather/".length());
        String q = param(exchange.getRequestURI().getRawQuery(), "q");
        if (path.equals("locations/v1/cities/geoposition/search.json") && q != null) {
            String[] ll = q.split(",");
            Place p = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            json(exchange, location(p).toString());
        } else if (path.startsWith("currentconditions/v1/")) {
            Place p = byKey(strip(path.substring("currentconditions/v1/".length())));
            if (p == null) {
                CloudServer.reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                json(exchange, new JSONArray().put(current(p)).toString());
            }
        } else if (path.startsWith("forecasts/v1/daily/")) {
            String rest = path.substring("forecasts/v1/daily/".length());
            int days = rest.startsWith("1day/") ? 1 : 5;
            Place p = byKey(strip(rest.substring(rest.indexOf('/') + 1)));
            if (p == null) {
                CloudServer.reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                json(exchange, forecast(p, days).toString());
            }
        } else {
            CloudServer.reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static String strip(String key) {
        return key.endsWith(".json") ? key.substring(0, key.length() - 5) : key;
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static Place nearest(double lat, double lon) {
        Place best = PLACES.get(0);
        double bestD = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double d = (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    private static Place byKey(String key) {
        for (Place p : PLACES) {
            if (p.key.equals(key)) {
                return p;
            }
        }
        return null;
    }

    private static JSONObject location(Place p) throws JSONException {
        return new JSONObject()
                .put("Key", p.key)
                .put("PrimaryPostalCode", p.postalCode)
                .put("LocalizedName", p.city)
                .put("EnglishName", p.city)
                .put("AdministrativeArea",
                        new JSONObject().put("ID", p.stateId).put("LocalizedName", p.state))
                .put("Country", new JSONObject().put("ID", p.countryId)
                        .put("LocalizedName", p.country));
    }

    private static JSONObject current(Place p) throws JSONException {
        return new JSONObject()
                .put("WeatherText", p.text)
                .put("WeatherIcon", p.icon)
                .put("Temperature", new JSONObject().put("Imperial",
                        new JSONObject().put("Value", p.temp).put("Unit", "F")))
                .put("RealFeelTemperature", new JSONObject().put("Imperial",
                        new JSONObject().put("Value", p.realFeel).put("Unit", "F")));
    }

    /** Days start today at 07:00 local time. */
    private static JSONObject forecast(Place p, int days) throws JSONException {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'07:00:00", Locale.US);
        Calendar day = Calendar.getInstance();
        JSONArray list = new JSONArray();
        for (int i = 0; i < days; i++) {
            list.put(new JSONObject()
                    .put("Date", fmt.format(day.getTime()))
                    .put("Temperature", new JSONObject()
                            .put("Minimum", new JSONObject().put("Value", p.lows[i]).put("Unit", "F"))
                            .put("Maximum", new JSONObject().put("Value", p.highs[i]).put("Unit", "F")))
                    .put("Day", new JSONObject().put("Icon", p.dayIcons[i])
                            .put("IconPhrase", p.text))
                    .put("Night", new JSONObject().put("Icon", 33).put("IconPhrase", "Clear")));
            day.add(Calendar.DATE, 1);
        }
        return new JSONObject().put("DailyForecasts", list);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        CloudServer.reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
