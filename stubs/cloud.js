// Cloud Code stand-in for AppCharge's backend (the real Cloud Code can't be had): the four
// functions the app calls, written from what their callers send and compare. The SMS gateway is
// not rebuilt: sendOTP keeps the code in class OTP, where a run or a test reads it.

// Lowest app version that authenticate accepts; Parse Config "minVersion" overrides it.
const MIN_VERSION = 6;

function otpFor(number) {
  return new Parse.Query('OTP').equalTo('number', Number(number)).first({ useMasterKey: true });
}

Parse.Cloud.define('sendOTP', async (request) => {
  const otp = (await otpFor(request.params.number)) || new Parse.Object('OTP');
  otp.set('number', Number(request.params.number));
  otp.set('email', request.params.email);
  otp.set('code', 100000 + Math.floor(Math.random() * 900000));
  await otp.save(null, { useMasterKey: true });
  return 'success';
});

Parse.Cloud.define('confirmOTP', async (request) => {
  const otp = await otpFor(request.params.number);
  if (!otp) {
    throw new Parse.Error(141, 'number failed');
  }
  if (otp.get('code') !== Number(request.params.otp)) {
    throw new Parse.Error(141, 'wrong otp');
  }
  await otp.destroy({ useMasterKey: true });
  return 'success';
});

Parse.Cloud.define('authenticate', async (request) => {
  const user = await new Parse.Query(Parse.User).get(request.params.user, { useMasterKey: true });
  if (user.get('blocked') === true) {
    throw new Parse.Error(141, 'blocked');
  }
  const config = await Parse.Config.get({ useMasterKey: true });
  if (Number(request.params.version) < (config.get('minVersion') || MIN_VERSION)) {
    throw new Parse.Error(141, 'update');
  }
  return 'success';
});

Parse.Cloud.define('recharge', async (request) => {
  const promo = await new Parse.Query('Promo').equalTo('code', request.params.promo).first({ useMasterKey: true });
  if (!promo) {
    throw new Parse.Error(141, 'Invalid coupon code.');
  }
  const user = await new Parse.Query(Parse.User).equalTo('username', String(request.params.number)).first({ useMasterKey: true });
  if (!user) {
    throw new Parse.Error(141, 'Unknown number.');
  }
  user.increment('balance', promo.get('amount'));
  await user.save(null, { useMasterKey: true });
  return 'success';
});
