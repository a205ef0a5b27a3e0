// Stand-in for the weather service the app reads (ActonRApp.WEATHER_URL, answered as
// http://api.openweathermap.org/data/2.5/weather): the weather at a place, computed from its
// latitude and longitude, in the service's JSON shape (temperature in kelvin).
const express = require('express');

const CONDITIONS = [
  { id: 800, main: 'Clear', description: 'clear sky' },
  { id: 803, main: 'Clouds', description: 'broken clouds' },
  { id: 500, main: 'Rain', description: 'light rain' },
  { id: 600, main: 'Snow', description: 'light snow' },
];

module.exports = function weather() {
  const app = express();
  app.get('/data/2.5/weather', (req, res) => {
    const lat = Number(req.query.lat);
    const lon = Number(req.query.lon);
    if (!Number.isFinite(lat) || !Number.isFinite(lon)) {
      return res.status(400).json({ cod: '400', message: 'wrong latitude or longitude' });
    }
    // Colder away from the equator; the sky changes every tenth of a degree.
    const temp = 303.15 - 0.4 * Math.abs(lat);
    const sky = CONDITIONS[Math.abs(Math.floor(lat * 10) + Math.floor(lon * 10)) % CONDITIONS.length];
    // Rain falls as snow below freezing, and snow as rain above it.
    const wet = sky.main === 'Rain' || sky.main === 'Snow';
    const condition = wet ? CONDITIONS[temp < 273.15 ? 3 : 2] : sky;
    res.json({
      coord: { lat, lon },
      weather: [condition],
      main: { temp: Math.round(temp * 100) / 100 },
      name: `${lat.toFixed(2)},${lon.toFixed(2)}`,
    });
  });
  return app;
};
