// Mail adapter for the Parse Server stand-in: each mail (password reset among them) is written as
// a JSON file into the folder given by the option `dir`, where a run can read it.
const fs = require('fs');
const path = require('path');

module.exports = (options) => {
  fs.mkdirSync(options.dir, { recursive: true });
  let count = 0;
  return {
    sendMail: async (mail) => {
      count += 1;
      const file = path.join(options.dir, `${Date.now()}-${count}.json`);
      fs.writeFileSync(file, JSON.stringify(mail, null, 2));
    },
  };
};
