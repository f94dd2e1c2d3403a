// Stand-in for Minecraft's net.minecraft.world.level.saveddata.WeatherData
package net.minecraft.world.level.saveddata;

/** The weather of a server's levels: rain and thunder, and the ticks until each changes. */
public class WeatherData {
    private boolean raining;
    private boolean thundering;
    private int rainTime;
    private int thunderTime;
    private int clearWeatherTime;

    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    /** Ticks until the rain starts or stops. */
    public int getRainTime() { return rainTime; }
    public void setRainTime(int ticks) { this.rainTime = ticks; }
    public int getThunderTime() { return thunderTime; }
    public void setThunderTime(int ticks) { this.thunderTime = ticks; }
    /** Ticks of clear weather ordered by command; while above zero no rain comes. */
    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setClearWeatherTime(int ticks) { this.clearWeatherTime = ticks; }
}
