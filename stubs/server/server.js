// Starts the stand-ins of the backends the app calls, on this machine:
// - Parse Server (from npm) on PostgreSQL, at http://localhost:PARSE_PORT/parse, with the cloud
//   code, mail adapter and settings the app needs;
// - over HTTPS (port HTTPS_PORT, certificate CERT/KEY): the skates API (api.skates.example), the
//   route pictures (api.skateapp.example) and the Facebook stand-in (graph.facebook.com);
// - over HTTP (port HTTP_PORT): the weather stand-in (api.openweathermap.org).
// Settings come from the environment; stubs/start.sh sets them.
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const skatesApi = require('./skates-api');
const facebook = require('./facebook');
const weather = require('./weather');

const env = process.env;
const parsePort = Number(env.PARSE_PORT || 1337);
const parseUrl = `http://localhost:${parsePort}/parse`;
const appId = env.PARSE_APP_ID || 'rocketskates';
const masterKey = env.PARSE_MASTER_KEY || 'stub-master-key';
const clientKey = env.PARSE_CLIENT_KEY || 'rocketskates-android';

async function main() {
  const fb = facebook();
  const parseServer = new ParseServer({
    databaseURI: env.DATABASE_URI,
    appId,
    clientKey,
    masterKey,
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL: parseUrl,
    publicServerURL: parseUrl,
    appName: 'Rocket Skates',
    cloud: path.join(__dirname, 'cloud.js'),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: path.relative(process.cwd(), path.join(env.RUN_DIR, 'files')) }),
    emailAdapter: { module: path.join(__dirname, 'mail-adapter.js'), options: { dir: path.join(env.RUN_DIR, 'mail') } },
    // The app reads other users (rankings, profiles) and queries _User by email at sign-in.
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    auth: { facebook: { module: fb.adapter } },
    allowClientClassCreation: true,
    // As Parse answered when the app was written: a reset for an unknown email is an error.
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  });
  await parseServer.start();
  const parseApp = express();
  parseApp.use('/parse', parseServer.app);
  await new Promise((resolve) => http.createServer(parseApp).listen(parsePort, resolve));

  const { api, images } = skatesApi({ url: parseUrl, appId, clientKey, masterKey, facebookUser: fb.user });
  const byHost = {
    'api.skates.example': express().use('/v1', api),
    'api.skateapp.example': express().use('/v1', images),
    'graph.facebook.com': express().use(fb.graph),
  };
  const httpsApp = (req, res) => {
    const app = byHost[(req.headers.host || '').split(':')[0]];
    if (!app) {
      res.statusCode = 404;
      return res.end();
    }
    app(req, res);
  };
  const tls = { cert: fs.readFileSync(env.CERT), key: fs.readFileSync(env.KEY) };
  await new Promise((resolve) => https.createServer(tls, httpsApp).listen(Number(env.HTTPS_PORT || 443), resolve));
  await new Promise((resolve) => http.createServer(weather()).listen(Number(env.HTTP_PORT || 80), resolve));
  console.log('stand-ins ready');
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
